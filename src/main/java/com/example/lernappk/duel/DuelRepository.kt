/*
 * Runs two-player quiz duels kept as documents in the Firestore "duels" collection, each keyed by
 * a random six-digit code. createDuel writes a lobby holding question IDs drawn from "questions",
 * and joinDuel checks the joiner's entitlements before a transaction moves status from "waiting"
 * to "active". During play each side writes its answer with submitAnswer, and evaluateRound scores
 * the round, clears both answers and advances currentQuestion. listenToDuel turns every snapshot
 * into a DuelState, so status goes waiting, active, finished; fetchQuestion loads question content
 * by ID and deleteDuel removes the document.
 */
package com.example.lernappk.duel

import com.example.lernappk.course.buildLehrjahrKey
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.ListenerRegistration
import kotlinx.coroutines.tasks.await

class DuelRepository {
    /**
     * The same instance backs both collection references and the entitlements read and transaction
     * in joinDuel.
     */
    private val db = FirebaseFirestore.getInstance()
    private val duelsRef = db.collection("duels")
    private val questionsRef = db.collection("questions")

    private fun generateCode(): String {
        // The range 100000..999999 is inclusive, so the code always has six digits with no leading
        // zero; it also becomes the document ID.
        return (100000..999999).random().toString()
    }

    /**
     * Creates a new duel lobby and returns the 6-digit join code.
     */
    suspend fun createDuel(
        creatorId: String,
        profession: String,
        year: Int,
        course: String,
        timePerQuestion: Int = 30
    ): String {
        val code = generateCode()
        // If fewer than 15 questions match, the list is shorter and the duel ends sooner, because
        // evaluateRound finishes once currentQuestion reaches questions.size.
        val questionIds = fetchRandomQuestions(profession, year, course, 15)

        // Firestore stores these Ints as Long, which is why every reader casts through Long;
        // creatorXp and joinerXp are absent here, so readers fall back to 0.0 until the first
        // evaluateRound.
        val duelData = hashMapOf(
            "code" to code,
            "creatorId" to creatorId,
            "joinerId" to "",
            "status" to "waiting",
            "profession" to profession,
            "year" to year,
            "course" to course,
            "questions" to questionIds,
            "currentQuestion" to 0,
            "creatorScore" to 0,
            "joinerScore" to 0,
            "creatorAnswer" to ANSWER_NONE,
            "joinerAnswer" to ANSWER_NONE,
            "creatorAnswerTime" to 0L,
            "joinerAnswerTime" to 0L,
            "timePerQuestion" to timePerQuestion,
            "winner" to ""
        )

        // set() replaces the whole document at this ID, and await throws if the write fails.
        duelsRef.document(code).set(duelData).await()
        return code
    }

    /**
     * Joins an existing duel by its 6-digit code.
     * Returns SUCCESS, INVALID_CODE or NO_ACCESS.
     */
    suspend fun joinDuel(code: String, joinerId: String): JoinResult {
        return try {
            // Any exception from these reads, including network failure, lands in the catch below
            // and is reported as INVALID_CODE.
            val doc = duelsRef.document(code).get().await()
            if (!doc.exists()) return JoinResult.INVALID_CODE

            val status = doc.getString("status") ?: return JoinResult.INVALID_CODE
            if (status != "waiting") return JoinResult.INVALID_CODE

            val creatorId = doc.getString("creatorId") ?: return JoinResult.INVALID_CODE
            if (creatorId == joinerId) return JoinResult.INVALID_CODE // Can't join own game

            // Check if joiner has access to this profession/year
            val profession = doc.getString("profession") ?: ""
            // A missing or non-numeric year becomes 0 before the key is built.
            val year = (doc.get("year") as? Long)?.toInt() ?: 0
            val lehrjahrKey = buildLehrjahrKey(profession, year)

            val entDoc = db.collection("users").document(joinerId)
                .collection("private").document("entitlements")
                .get().await()
            // A missing entitlements document or access field gives an empty list, which ends in
            // NO_ACCESS.
            val access = entDoc.get("access") as? List<*> ?: emptyList<Any>()

            if (!access.contains(lehrjahrKey)) {
                return JoinResult.NO_ACCESS
            }

            // Join the duel only if it is still waiting
            val joined = db.runTransaction { tx ->
                val current = tx.get(duelsRef.document(code))
                // Status is read again inside the transaction because another player may have
                // joined since the first read; Firestore retries the transaction if the document
                // changes, so only one joiner can move it to "active".
                if (current.getString("status") != "waiting") {
                    false
                } else {
                    tx.update(
                        duelsRef.document(code),
                        mapOf(
                            "joinerId" to joinerId,
                            "status" to "active"
                        )
                    )
                    true
                }
            }.await()
            // Losing that race is reported the same way as a bad code.
            if (!joined) return JoinResult.INVALID_CODE

            JoinResult.SUCCESS
        } catch (e: Exception) {
            JoinResult.INVALID_CODE
        }
    }

    /**
     * Submits an answer for the current round.
     */
    suspend fun submitAnswer(duelId: String, isCreator: Boolean, answerIndex: Int, answerTime: Long) {
        // The role prefix selects the fields, for example "joiner" writes joinerAnswer and
        // joinerAnswerTime.
        val prefix = if (isCreator) "creator" else "joiner"
        // update() touches only these two fields, leaving the opponent's answer intact, and it
        // fails if the document does not exist.
        duelsRef.document(duelId).update(
            mapOf(
                "${prefix}Answer" to answerIndex,
                "${prefix}AnswerTime" to answerTime
            )
        ).await()
    }

    /**
     * Evaluates both answers of the current round, updates scores and XP,
     * and finishes the duel after the last question.
     */
    suspend fun evaluateRound(duelId: String, correctAnswer: Int) {
        // Every value below comes from this single read of the duel document.
        val doc = duelsRef.document(duelId).get().await()

        val creatorAnswer = (doc.get("creatorAnswer") as? Long)?.toInt() ?: ANSWER_NONE
        val joinerAnswer = (doc.get("joinerAnswer") as? Long)?.toInt() ?: ANSWER_NONE
        val creatorTime = doc.getLong("creatorAnswerTime") ?: 0L
        val joinerTime = doc.getLong("joinerAnswerTime") ?: 0L
        
        var creatorScore = (doc.get("creatorScore") as? Long)?.toInt() ?: 0
        var joinerScore = (doc.get("joinerScore") as? Long)?.toInt() ?: 0
        val currentQ = (doc.get("currentQuestion") as? Long)?.toInt() ?: 0
        // Question IDs are only counted here, to decide whether this was the last round.
        val questions = (doc.get("questions") as? List<*>)?.map { it.toString() } ?: emptyList()

        val creatorCorrect = creatorAnswer == correctAnswer
        val joinerCorrect = joinerAnswer == correctAnswer

        // Score: +15 for a correct answer; if both are correct, the faster one gets 15 and the other 10
        if (creatorCorrect && joinerCorrect) {
            // Both correct - bonus to faster
            if (creatorTime <= joinerTime) {
                // Example: both correct with creatorTime 4000 and joinerTime 6000 gives creator
                // +15 and joiner +10; equal times go to the creator.
                creatorScore += 15
                joinerScore += 10
            } else {
                joinerScore += 15
                creatorScore += 10
            }
        } else {
            // With at most one player correct, that player gets the full 15 and a wrong answer
            // adds nothing.
            if (creatorCorrect) creatorScore += 15
            if (joinerCorrect) joinerScore += 15
        }

        // XP: a correct answer earns 2.0 if that player was faster, otherwise 0.5
        val creatorFaster = creatorTime <= joinerTime
        val creatorXp = doc.getDouble("creatorXp") ?: 0.0
        val joinerXp = doc.getDouble("joinerXp") ?: 0.0
        
        // Example: creator correct at 3000 and joiner wrong at 5000 adds 2.0 to creatorXp and
        // leaves joinerXp unchanged.
        val newCreatorXp = if (creatorCorrect) creatorXp + (if (creatorFaster) 2.0 else 0.5) else creatorXp
        val newJoinerXp = if (joinerCorrect) joinerXp + (if (creatorFaster) 0.5 else 2.0) else joinerXp

        val nextQ = currentQ + 1
        // Example: with 15 questions, evaluating currentQuestion 14 gives nextQ 15 and finishes
        // the duel; an empty list finishes after the first round.
        val isFinished = nextQ >= questions.size

        // Answers and times go back to their initial values so the next round starts with neither
        // player having answered.
        val updates = mutableMapOf<String, Any>(
            "creatorScore" to creatorScore,
            "joinerScore" to joinerScore,
            "creatorXp" to newCreatorXp,
            "joinerXp" to newJoinerXp,
            "currentQuestion" to nextQ,
            "creatorAnswer" to ANSWER_NONE,
            "joinerAnswer" to ANSWER_NONE,
            "creatorAnswerTime" to 0L,
            "joinerAnswerTime" to 0L
        )

        if (isFinished) {
            // The winner is decided on the totals that already include this round's points.
            val winner = when {
                creatorScore > joinerScore -> "creator"
                joinerScore > creatorScore -> "joiner"
                else -> "draw"
            }
            updates["status"] = "finished"
            updates["winner"] = winner
        }

        // All score, XP, round and status changes go out in one update, so listeners see them
        // together.
        duelsRef.document(duelId).update(updates).await()
    }

    /**
     * Listens to duel state changes in real-time.
     */
    fun listenToDuel(duelId: String, onUpdate: (DuelState) -> Unit): ListenerRegistration {
        // The listener fires with the current state and then on each change; errors and missing
        // documents are skipped, so a deleted duel yields no further updates, and the caller must
        // remove the returned registration.
        return duelsRef.document(duelId).addSnapshotListener { snap, _ ->
            if (snap == null || !snap.exists()) return@addSnapshotListener
            onUpdate(
                DuelState(
                    duelId = duelId,
                    creatorId = snap.getString("creatorId") ?: "",
                    joinerId = snap.getString("joinerId") ?: "",
                    status = snap.getString("status") ?: "waiting",
                    profession = snap.getString("profession") ?: "",
                    year = (snap.get("year") as? Long)?.toInt() ?: 0,
                    course = snap.getString("course") ?: "",
                    questions = (snap.get("questions") as? List<*>)?.map { it.toString() } ?: emptyList(),
                    currentQuestion = (snap.get("currentQuestion") as? Long)?.toInt() ?: 0,
                    creatorScore = (snap.get("creatorScore") as? Long)?.toInt() ?: 0,
                    joinerScore = (snap.get("joinerScore") as? Long)?.toInt() ?: 0,
                    creatorXp = snap.getDouble("creatorXp") ?: 0.0,
                    joinerXp = snap.getDouble("joinerXp") ?: 0.0,
                    creatorAnswer = (snap.get("creatorAnswer") as? Long)?.toInt() ?: ANSWER_NONE,
                    joinerAnswer = (snap.get("joinerAnswer") as? Long)?.toInt() ?: ANSWER_NONE,
                    creatorAnswerTime = snap.getLong("creatorAnswerTime") ?: 0L,
                    joinerAnswerTime = snap.getLong("joinerAnswerTime") ?: 0L,
                    timePerQuestion = (snap.get("timePerQuestion") as? Long)?.toInt() ?: 30,
                    winner = snap.getString("winner") ?: ""
                )
            )
        }
    }

    /**
     * Fetches a question document from the 'questions' collection.
     */
    suspend fun fetchQuestion(questionId: String): DuelQuestion? {
        return try {
            val doc = questionsRef.document(questionId).get().await()
            // A missing document and any exception both give null, so callers cannot tell them
            // apart.
            if (!doc.exists()) return null
            DuelQuestion(
                id = questionId,
                question = doc.getString("question") ?: "",
                answers = (doc.get("answers") as? List<*>)?.map { it.toString() } ?: emptyList(),
                correctAnswer = (doc.get("correctAnswer") as? Long)?.toInt() ?: 0,
                course = doc.getString("course") ?: "",
                profession = doc.getString("profession") ?: "",
                year = (doc.get("year") as? Long)?.toInt() ?: 0,
                imageUrl = doc.getString("imageUrl") ?: ""
            )
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Fetches random question IDs for a given profession/year/course.
     */
    private suspend fun fetchRandomQuestions(
        profession: String, year: Int, course: String, count: Int
    ): List<String> {
        // All matching documents are fetched, and the count limit is applied on the client
        // afterwards.
        val snap = questionsRef
            .whereEqualTo("profession", profession)
            .whereEqualTo("year", year)
            .whereEqualTo("course", course)
            .get().await()

        // Shuffling and then taking gives a random subset without duplicates, or every match when
        // fewer than count exist.
        return snap.documents.map { it.id }.shuffled().take(count)
    }

    /**
     * Deletes a duel document from Firestore.
     */
    suspend fun deleteDuel(duelId: String) {
        // Failures are swallowed, so the caller gets no signal that the document may still exist.
        try {
            duelsRef.document(duelId).delete().await()
        } catch (e: Exception) {
            // Errors are ignored
        }
    }
}
