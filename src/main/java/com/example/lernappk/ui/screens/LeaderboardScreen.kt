/*
 * Shows a leaderboard of Firestore "users" ordered by xp descending, fetched in pages of PAGE
 * documents with a cursor, while a separate read of the current user's own document fills a pinned
 * bar at the bottom. The user's rank comes from a server-side count of users with strictly more
 * xp, plus one, and the total count comes from a second count query. Tapping the pinned bar sets
 * jumpToMe, and an effect then scrolls to the user's row or keeps loading pages until the row
 * appears or no pages remain. mapDoc turns each document into a LeaderboardEntry with fallback
 * values.
 */
package com.example.lernappk.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavHostController
import com.example.lernappk.quest.QuestRepository
import com.example.lernappk.ui.components.PublicProfileDialog
import com.example.lernappk.ui.components.UserAvatar
import com.example.lernappk.ui.theme.auraBannerLayer
import com.example.lernappk.ui.theme.teal
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.AggregateSource
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.Query

/**
 * Page size, also used to detect the end: a page of 50 keeps hasMore true, and a page of 37 sets
 * it false. If the total is an exact multiple of 50, one extra fetch returns an empty page and
 * ends paging.
 */
private const val PAGE = 50

@Composable
fun LeaderboardScreen(navController: NavHostController) {
    val cs = MaterialTheme.colorScheme
    val muted = cs.onBackground.copy(alpha = 0.55f)
    val db = FirebaseFirestore.getInstance()
    val currentUserId = FirebaseAuth.getInstance().currentUser?.uid

    var entries by remember { mutableStateOf<List<LeaderboardEntry>>(emptyList()) }
    var myEntry by remember { mutableStateOf<LeaderboardEntry?>(null) }
    // 0 means the rank is not known yet. The header and the pinned bar check for a value above 0
    // before showing it.
    var myRank by remember { mutableStateOf(0) }
    var totalUsers by remember { mutableStateOf(0) }
    var loaded by remember { mutableStateOf(false) }

    // Paginierung: letzter gelesener Snapshot + ob es noch weitergehen kann.
    var lastSnapshot by remember { mutableStateOf<DocumentSnapshot?>(null) }
    var hasMore by remember { mutableStateOf(true) }
    var loadingMore by remember { mutableStateOf(false) }
    var jumpToMe by remember { mutableStateOf(false) }

    // Ein Doc fuer "self", Rang per Count-Aggregation, Liste seitenweise.
    fun loadPage(userId: String?) {
        // Both effects below can call loadPage, so this guard stops overlapping fetches from
        // appending the same page twice.
        if (loadingMore || !hasMore) return
        loadingMore = true
        val q = db.collection("users").orderBy("xp", Query.Direction.DESCENDING).limit(PAGE.toLong())
        // The first call has no cursor. Later calls start after the last document of the previous
        // page.
        val withCursor = lastSnapshot?.let { q.startAfter(it) } ?: q
        withCursor.get()
            .addOnSuccessListener { snap ->
                val offset = entries.size
                val mapped = snap.documents.mapIndexed { i, d ->
                    mapDoc(userId, d).copy(rank = offset + i + 1)
                }
                entries = entries + mapped
                // An empty page keeps the old cursor.
                lastSnapshot = snap.documents.lastOrNull() ?: lastSnapshot
                hasMore = snap.size() == PAGE
                loaded = true
                loadingMore = false
            }
            .addOnFailureListener { loaded = true; loadingMore = false; jumpToMe = false }
    }

    // Without a signed-in user, loaded is set and the return skips loadPage, so the list shows
    // "Noch keine Einträge.".
    LaunchedEffect(currentUserId) {
        if (currentUserId == null) { loaded = true; return@LaunchedEffect }
        db.collection("users").document(currentUserId).get()
            .addOnSuccessListener { d ->
                myEntry = mapDoc(currentUserId, d)
                // A missing xp field counts as 0 for the rank query.
                val myXp = d.getLong("xp") ?: 0L
                // Mein Rang: Anzahl aller strikt hoeheren XP + 1 (Count-Aggregation).
                // Tie-Breaker unter Gleichen bleibt offen.
                db.collection("users").whereGreaterThan("xp", myXp).count().get(AggregateSource.SERVER)
                    .addOnSuccessListener { c ->
                        myRank = (c.count + 1).toInt()
                        // The rank is copied onto the entry only after the count arrives. With 3
                        // users strictly above, myRank is 4, and users tied on xp share that rank.
                        myEntry = myEntry?.copy(rank = myRank)
                        // Quest-Fortschritt reporten.
                        QuestRepository().run {
                            // Reported again each time the count query succeeds, for example when
                            // the effect reruns.
                            if (myRank in 1..10) reportBest("rankTop10", 1)
                            if (myRank == 1) reportBest("rank1", 1)
                        }
                    }
                // Runs in parallel with the rank count. Until it returns, totalUsers stays 0.
                db.collection("users").count().get(AggregateSource.SERVER)
                    .addOnSuccessListener { totalUsers = it.count.toInt() }
            }
        // Starts the first page at once, without waiting for the user's own document.
        loadPage(currentUserId)
    }

    val listState = rememberLazyListState()
    // True when the last visible item index is within 4 of entries.size. With 50 entries, a
    // visible index of 46 gives 46 >= 46. With an empty list, 0 >= -4 is true.
    val nearEnd by remember {
        derivedStateOf {
            val last = listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: 0
            last >= entries.size - 4
        }
    }
    // Mehr nachladen, wenn man sich dem Ende naehert.
    LaunchedEffect(nearEnd, loaded) { if (loaded && nearEnd && hasMore && !loadingMore) loadPage(currentUserId) }
    // Sobald "Zu mir" wartet UND die naechste Seite da ist, hochscrollen.
    LaunchedEffect(jumpToMe, entries.size, hasMore) {
        if (!jumpToMe) return@LaunchedEffect
        // Searches only the entries loaded so far.
        val idx = entries.indexOfFirst { it.isCurrentUser }
        // Adds 1 because the header item sits at index 0. If the row is missing, the next page is
        // loaded. Its arrival changes entries.size, a key of this effect, so the search repeats
        // page by page until the row appears or hasMore turns false.
        if (idx >= 0) { listState.animateScrollToItem(idx + 1); jumpToMe = false }
        else if (hasMore && !loadingMore) loadPage(currentUserId)
        else if (!hasMore) jumpToMe = false
    }

    // Passed into each row's content. A non-null id opens the profile dialog at the end of the
    // screen.
    val openProfileId = remember { mutableStateOf<String?>(null) }

    Box(modifier = Modifier.fillMaxSize().then(auraBannerLayer(cs.background))) {
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(horizontal = 20.dp),
            state = listState,
            contentPadding = PaddingValues(top = 24.dp, bottom = 96.dp)
        ) {
            item {
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Bottom) {
                    Text("Rangliste", color = cs.onBackground, fontSize = 26.sp, fontWeight = FontWeight.Bold)
                    // Shown once the rank is known. The total may still read 0 until its count
                    // returns.
                    if (myRank > 0) Text("Dein Rang: #$myRank / $totalUsers", color = teal, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                }
                Spacer(modifier = Modifier.height(16.dp))
            }
            // Shown until the first page succeeds or fails.
            if (!loaded) {
                item { Box(modifier = Modifier.fillMaxWidth().padding(40.dp), contentAlignment = Alignment.Center) { CircularProgressIndicator(color = teal) } }
            } else if (entries.isEmpty()) {
                item { Text("Noch keine Einträge.", color = muted) }
            } else {
                // Each row is drawn by ItemsIndexedContent from the whole list and the row's
                // index.
                itemsIndexed(entries) { i, _ ->
                    ItemsIndexedContent(entries, openProfileId)(this, i)
                }
                // Footer spinner shown while a later page is loading.
                if (loadingMore) item {
                    Box(modifier = Modifier.fillMaxWidth().padding(16.dp), contentAlignment = Alignment.Center) { CircularProgressIndicator(color = teal, strokeWidth = 2.dp) }
                }
                // Shown after a short or empty page ends paging.
                if (!hasMore) item {
                    Text(
                        "Das war's — alle $totalUsers Nutzer.",
                        modifier = Modifier.fillMaxWidth().padding(vertical = 10.dp),
                        color = muted, fontSize = 12.sp, textAlign = TextAlign.Center
                    )
                }
            }
        }

        // Angeheftete Leiste mit dem eigenen Eintrag.
        myEntry?.let { me ->
            val myRankText = "#" + (if (myRank > 0) myRank else "…")
            // The bottom contentPadding of 96dp keeps the last list items from staying hidden
            // under this bar.
            Row(
                modifier = Modifier.align(Alignment.BottomCenter).fillMaxWidth().padding(16.dp).clip(RoundedCornerShape(14.dp)).background(cs.surface).border(1.5.dp, teal, RoundedCornerShape(14.dp))
                    // Tap: per 'jumpToMe' zur eigenen Position scrollen.
                    .clickable { jumpToMe = true }
                    .padding(horizontal = 14.dp, vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(myRankText, color = teal, fontWeight = FontWeight.Bold, modifier = Modifier.width(56.dp))
                // Missing "rahmen" or "aura" keys become empty strings.
                UserAvatar(me.name, me.photoUrl, 34.dp, frame = me.equipped["rahmen"] ?: "", aura = me.equipped["aura"] ?: "")
                Spacer(modifier = Modifier.width(10.dp))
                Column(modifier = Modifier.weight(1f)) {
                    Text("Du" + if (me.name.isNotBlank()) " · ${me.name}" else "", color = teal, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                    Text("Tippen → zu deiner Position", color = muted, fontSize = 11.sp)
                }
                Text("${me.xp} XP", color = teal, fontSize = 14.sp, fontWeight = FontWeight.Bold)
            }
        }
    }

    // Drawn outside the Box. Dismissing it clears the id, which removes the dialog.
    openProfileId.value?.let { uid -> PublicProfileDialog(userId = uid, onDismiss = { openProfileId.value = null }) }
}

/**
 * Fallbacks: a null or empty name becomes "Anonym", xp becomes 0, level becomes 1, and lastActive
 * becomes 0. Only string values are kept in equipped, and only strings in pokalShowcase.
 * isCurrentUser compares the document id with userId, so it is false when userId is null.
 */
private fun mapDoc(userId: String?, d: DocumentSnapshot): LeaderboardEntry = LeaderboardEntry(
    name = d.getString("name").takeIf { !it.isNullOrEmpty() } ?: "Anonym",
    xp = d.getLong("xp")?.toInt() ?: 0,
    level = d.getLong("level")?.toInt() ?: 1,
    isCurrentUser = d.id == userId,
    photoUrl = d.getString("photoUrl") ?: "",
    uid = d.id,
    equipped = (d.get("equipped") as? Map<*, *>)?.mapNotNull { (k, v) -> (v as? String)?.let { k.toString() to it } }?.toMap() ?: emptyMap(),
    pokalShowcase = ((d.get("pokalShowcase") as? List<*>)?.filterIsInstance<String>() ?: emptyList()),
    lastActive = d.getLong("lastActive") ?: 0L
)
