package com.example.lernappk.quest

/*
* This data-class defines the structure of the quests in the app.
* A quest is a structure that leads the user to perform certain actions in the app like:
* 1. Using the app for a certain amount of days
* 2. Answering a certain amount of questions.
*
* Here
* id -> is how I identify the quests which is a unique id for each quest
* cat -> the category of the quest
* t -> the title of the quest
* stat -> specifies the stat to look for in the user's profile.
*  This is used to track progress
* target -> specifies the target that the user has to reach for the quest to be completed
* xp -> specifies the xp that is awarded to the user for completing the quest
* badge -> optional badge key; without one the category's badge is used
* */
data class Quest(
    val id: String,
    val cat: String,
    val t: String,
    val stat: String,
    val target: Int,
    val xp: Int,
    val badge: String? = null
)
