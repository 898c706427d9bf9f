/*
 * STAND-IN for Cloud Storage for Firebase (com.google.firebase.storage), which no registry here
 * serves: a small file store under the app's cache folder (firebase-storage/). Download URLs are
 * file URIs that carry a query part, as real download URLs do. Only the members the app calls.
 */
package com.google.firebase.storage

import android.content.Context
import android.net.Uri
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.io.File

class FirebaseStorage private constructor() {
    // getInstance() takes no Context: the running application is looked up.
    internal val app: Context
        get() = Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null) as Context

    internal val root: File get() = File(app.cacheDir, "firebase-storage")

    val reference: StorageReference get() = StorageReference(this, "")

    companion object {
        private val shared by lazy { FirebaseStorage() }

        @JvmStatic
        fun getInstance(): FirebaseStorage = shared
    }
}

class UploadTask private constructor() {
    class TaskSnapshot internal constructor()
}

class ListResult internal constructor(val items: List<StorageReference>, val prefixes: List<StorageReference>)

class StorageReference internal constructor(private val storage: FirebaseStorage, val path: String) {
    val name: String get() = path.substringAfterLast('/')

    private val file: File get() = File(storage.root, path)

    fun child(pathString: String) =
        StorageReference(storage, listOf(path, pathString.trim('/')).filter { it.isNotEmpty() }.joinToString("/"))

    fun putBytes(bytes: ByteArray): Task<UploadTask.TaskSnapshot> = attempt { store(bytes) }

    fun putFile(uri: Uri): Task<UploadTask.TaskSnapshot> = attempt {
        store(storage.app.contentResolver.openInputStream(uri)?.use { it.readBytes() }
            ?: throw StorageException("Datei nicht lesbar: $uri"))
    }

    private fun store(bytes: ByteArray): UploadTask.TaskSnapshot {
        file.parentFile?.mkdirs()
        file.writeBytes(bytes)
        return UploadTask.TaskSnapshot()
    }

    val downloadUrl: Task<Uri>
        get() = attempt {
            if (!file.isFile) throw StorageException("Object does not exist at location: $path")
            Uri.fromFile(file).buildUpon().appendQueryParameter("alt", "media").build()
        }

    fun delete(): Task<Void> =
        if (file.delete()) Tasks.forResult(null) else Tasks.forException(StorageException("Object does not exist at location: $path"))

    fun listAll(): Task<ListResult> = attempt {
        val children = file.listFiles()?.sortedBy { it.name } ?: emptyList()
        ListResult(
            children.filter { it.isFile }.map { child(it.name) },
            children.filter { it.isDirectory }.map { child(it.name) }
        )
    }

    private fun <T> attempt(block: () -> T): Task<T> = try {
        Tasks.forResult(block())
    } catch (e: Exception) {
        Tasks.forException(e)
    }
}

class StorageException(message: String) : Exception(message)
