/*
 * Defines the fixed quest catalogue and the badge lookups that go with it. Each QUESTS entry ties
 * a stat key to a target and an XP reward. Several quests share one stat with rising targets;
 * "streak" runs from 3 to 365, so a single stat value can meet several targets at once. questBadge
 * picks a badge key for a quest, and BADGE_LABEL turns that key into a German display label.
 * Category strings in QUESTS must match CAT_BADGE keys exactly, umlauts included, or the category
 * fallback is skipped.
 */
package com.example.lernappk.quest

/**
 * The badge is chosen in three steps: the quest's own badge if set, else the badge for its
 * category from CAT_BADGE, else "star". For example, login7 carries "flame" and gets "flame",
 * while login3 has no badge and category "Dranbleiben", so it gets "streaker". A quest with no
 * badge and a category missing from CAT_BADGE would get "star". Every category used in QUESTS has
 * a CAT_BADGE entry, so for the listed quests the last step is never reached. An explicit badge
 * wins even when it equals the category default, as with duelw10 and "swords".
 */
fun questBadge(q: Quest): String = q.badge ?: CAT_BADGE[q.cat] ?: "star"

/*
* This is the place where I define all the quests that are to be showed to the user.
* */
val QUESTS = listOf(
    Quest("login3",       "Dranbleiben",  "3 Tage hintereinander rein",          "streak",          3,     50),
    Quest("login5",       "Dranbleiben",  "5 Tage hintereinander",               "streak",          5,     100),
    Quest("login7",       "Dranbleiben",  "7 Tage hintereinander",               "streak",          7,     150,  "flame"),
    Quest("login14",      "Dranbleiben",  "14 Tage hintereinander",              "streak",          14,    300),
    Quest("login30",      "Dranbleiben",  "30 Tage hintereinander",              "streak",          30,    600,  "calendar"),
    Quest("login50",      "Dranbleiben",  "50 Tage hintereinander",              "streak",          50,    1000),
    Quest("login100",     "Dranbleiben",  "100 Tage hintereinander",             "streak",          100,   2000, "star"),
    Quest("login200",     "Dranbleiben",  "200 Tage hintereinander",             "streak",          200,   4000),
    Quest("login365",     "Dranbleiben",  "365 Tage hintereinander",             "streak",          365,   10000,"crown"),
    Quest("q10",          "Quiz",         "10 Fragen beantwortet",               "qAnswered",       10,    30),
    Quest("q50",          "Quiz",         "50 Fragen beantwortet",               "qAnswered",       50,    80),
    Quest("q100",         "Quiz",         "100 Fragen beantwortet",              "qAnswered",       100,   150),
    Quest("q500",         "Quiz",         "500 Fragen beantwortet",              "qAnswered",       500,   500,  "book"),
    Quest("q1000",        "Quiz",         "1000 Fragen beantwortet",             "qAnswered",       1000,  1000),
    Quest("q5000",        "Quiz",         "5000 Fragen beantwortet",             "qAnswered",       5000,  4000, "star"),
    Quest("serie10",      "Quiz",         "10 Fragen in Serie richtig",          "qStreakBest",     10,    50,   "flame"),
    Quest("serie20",      "Quiz",         "20 Fragen in Serie richtig",          "qStreakBest",     20,    120),
    Quest("serie50",      "Quiz",         "50 Fragen in Serie richtig",          "qStreakBest",     50,    400,  "flame"),
    Quest("perfect1",     "Quiz",         "Ein perfektes Quiz",                  "perfectQuiz",     1,     60),
    Quest("perfect10",    "Quiz",         "10 perfekte Quiz",                    "perfectQuiz",     10,    300,  "check"),
    Quest("correct100",   "Quiz",         "100 Fragen richtig",                  "qCorrect",        100,   100),
    Quest("correct1000",  "Quiz",         "1000 Fragen richtig",                 "qCorrect",        1000,  800),
    Quest("cards20",      "Karteikarten", "20 Karteikarten gelernt",             "cardsLearned",    20,    40),
    Quest("cards100",     "Karteikarten", "100 Karteikarten gelernt",            "cardsLearned",    100,   120),
    Quest("cards500",     "Karteikarten", "500 Karteikarten gelernt",            "cardsLearned",    500,   400,  "book"),
    Quest("exam1",        "Prüfung",      "Erste Prüfung bestanden",             "examsPassed",     1,     50),
    Quest("exam6",        "Prüfung",      "Prüfung mit Note 6",                  "examGrade6",      1,     150,  "crown"),
    Quest("exam10",       "Prüfung",      "10 Prüfungen bestanden",              "examsPassed",     10,    400),
    Quest("duel1",        "Duell",        "Erstes Duell gespielt",               "duelsPlayed",     1,     30),
    Quest("duelw1",       "Duell",        "Erstes Duell gewonnen",               "duelsWon",        1,     60),
    Quest("duelw10",      "Duell",        "10 Duelle gewonnen",                  "duelsWon",        10,    250,  "swords"),
    Quest("duelw50",      "Duell",        "50 Duelle gewonnen",                  "duelsWon",        50,    800,  "swords"),
    Quest("duelstreak5",  "Duell",        "5 Duelle in Serie gewonnen",          "duelWinStreakBest",5,    300),
    Quest("duel100",      "Duell",        "100 Duelle gespielt",                 "duelsPlayed",     100,   500),
    Quest("course1",      "Fortschritt",  "Erstes Fach geöffnet",                "coursesOpened",   1,     20),
    Quest("master1",      "Fortschritt",  "Ein Fach zu 100 % gemeistert",        "coursesMastered", 1,     200,  "crown"),
    Quest("master5",      "Fortschritt",  "5 Fächer gemeistert",                 "coursesMastered", 5,     600),
    Quest("weak1",        "Schwächen",    "Schwächen-Training gemacht",          "weakTrained",     1,     40),
    Quest("weak50",       "Schwächen",    "50 Schwächen-Fragen behoben",         "weakFixed",       50,    200),
    Quest("owncard1",     "Dossier",      "Erste eigene Karteikarte",            "ownCards",        1,     40),
    Quest("owncard10",    "Dossier",      "10 eigene Karteikarten",              "ownCards",        10,    120),
    Quest("photo1",       "Dossier",      "Erstes Foto ins Dossier",             "dossierPhotos",   1,     30),
    Quest("lerndoku1",    "Dossier",      "Eine Lerndoku erstellt",              "lerndokus",       1,     60),
    Quest("aicards1",     "Dossier",      "KI-Karteikarten generiert",           "aiCards",         1,     50),
    Quest("pic",          "Profil",       "Profilbild gesetzt",                  "profilePic",      1,     30),
    Quest("buy1",         "Shop",         "Ersten Shop-Artikel gekauft",         "shopBought",      1,     20),
    Quest("aura1",        "Shop",         "Eine Aura ausgerüstet",               "auraEquipped",    1,     20),
    Quest("frame1",       "Shop",         "Einen Rahmen ausgerüstet",            "frameEquipped",   1,     20),
    Quest("collect10",    "Shop",         "10 Shop-Artikel gesammelt",           "shopOwned",       10,    150),
    Quest("collect30",    "Shop",         "Vitrine mit 30 Items",                "shopOwned",       30,    400,  "star"),
    Quest("title1",       "Shop",         "Einen Titel ausgerüstet",             "titleEquipped",   1,     20),
    Quest("friend1",      "Sozial",       "Ersten Freund hinzugefügt",           "friends",         1,     30),
    Quest("friend5",      "Sozial",       "5 Freunde",                           "friends",         5,     100),
    Quest("top10",        "Rangliste",    "In der Rangliste Top 10",             "rankTop10",       1,     300,  "star"),
    Quest("rank1",        "Rangliste",    "In der Rangliste Platz 1",            "rank1",           1,     1000, "crown"),
    Quest("theo",         "KI-Helfer",    "Theo zum ersten Mal gefragt",         "theoAsked",       1,     30),
    Quest("carter",       "KI-Helfer",    "Carter (Lern-Coach) gefragt",         "carterAsked",     1,     30),
    Quest("tutor",        "KI-Helfer",    "KI-Nachhilfe genutzt",                "tutorAsked",      1,     30),
    Quest("et1",          "Elektro",      "ET-Modus ausprobiert",                "etOpened",        1,     40),
    Quest("etbuild",      "Elektro",      "Eigene ET-Schaltung gebaut",          "etBuilt",         1,     80,   "bolt"),
    Quest("viz",          "Elektro",      "Visualisierungen angeschaut",         "vizOpened",       1,     60),
    Quest("xp1k",         "Meilenstein",  "1 000 XP erreicht",                   "xp",              1000,  100,  "medal"),
    Quest("xp5k",         "Meilenstein",  "5 000 XP erreicht",                   "xp",              5000,  250,  "medal"),
    Quest("xp10k",        "Meilenstein",  "10 000 XP erreicht",                  "xp",              10000, 500,  "medal"),
    Quest("xp50k",        "Meilenstein",  "50 000 XP erreicht",                  "xp",              50000, 1500, "crown"),
    Quest("early",        "Spezial",      "Eine Frage vor 7 Uhr richtig",        "earlyBird",       1,     40,   "sun"),
    Quest("night",        "Spezial",      "Eine Frage nach 22 Uhr richtig",      "nightOwl",        1,     40,   "moon"),
    Quest("weekend",      "Spezial",      "Am Wochenende gelernt",               "weekendLearn",    1,     30),
    Quest("days5",        "Spezial",      "An 5 verschiedenen Tagen gelernt",    "distinctDays",    5,     100),
    Quest("homescreen",   "Spezial",      "App auf den Homescreen gelegt",       "homescreen",      1,     30),
    Quest("patchnote",    "Spezial",      "Eine Patchnote gelesen",              "patchRead",       1,     10)
)

/**
 * Maps badge keys to display labels, with 24 entries. These cover both the explicit badges set on
 * quests (flame, calendar, star, crown, book, check, swords, medal, bolt, sun, moon) and every
 * default badge in CAT_BADGE. As a result, each key that questBadge returns for a QUESTS entry has
 * a label here. Labels are not unique: "dossier" and "shop" both map to "Sammler", so a label
 * cannot be turned back into one key. A key missing from this map yields null from a plain lookup.
 */
val BADGE_LABEL = mapOf(
    "flame"    to "Serie", "calendar" to "Monatsstreber", "star" to "Star",
    "crown"    to "Krone", "book"     to "Fleissig",       "check" to "Makellos",
    "swords"   to "Duellant", "medal" to "XP-Meilenstein", "bolt" to "Schaltungsbauer",
    "sun"      to "Frühaufsteher", "moon" to "Nachteule",  "streaker" to "Durchhalter",
    "quizzer"  to "Quizprofi", "cards" to "Kartenmeister", "exam"   to "Prüfling",
    "progress" to "Entdecker", "weak"  to "Aufholer",      "dossier" to "Sammler",
    "profile"  to "Gestalter", "shop"  to "Sammler",       "social"  to "Vernetzt",
    "rank"     to "Aufsteiger", "ai"   to "KI-Pilot",      "special" to "Sonderling"
)

/**
 * Default badge per quest category, with 16 entries keyed by the exact category strings used in
 * QUESTS. It is private, so only questBadge in this file reads it. Three values reuse explicit
 * badge keys: Duell gives "swords", Elektro gives "bolt", and Meilenstein gives "medal". Because
 * of this, duel1 (no badge) and duelw10 ("swords") resolve to the same badge. Adding a quest with
 * a new category without an entry here makes questBadge fall through to "star".
 */
private val CAT_BADGE = mapOf(
    "Dranbleiben"  to "streaker", "Quiz"        to "quizzer",
    "Karteikarten" to "cards",    "Prüfung"     to "exam",
    "Duell"        to "swords",   "Fortschritt" to "progress",
    "Schwächen"    to "weak",     "Dossier"     to "dossier",
    "Profil"       to "profile",  "Shop"        to "shop",
    "Sozial"       to "social",   "Rangliste"   to "rank",
    "KI-Helfer"    to "ai",       "Elektro"     to "bolt",
    "Meilenstein"  to "medal",    "Spezial"     to "special"
)
