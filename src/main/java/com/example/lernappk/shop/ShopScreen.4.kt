package com.example.lernappk.shop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.lernappk.quest.QuestRepository
import com.example.lernappk.ui.theme.errorRed

// Item detail column and the buy and cancel buttons of the shop's purchase dialog.

@Composable
internal fun ItemDetails(
    item: ShopItem,
    coins: Int,
    color: Color,
    canAfford: Boolean,
    state: MutableState<ShopState?>,
) {
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Text(text = item.name, color = Color.White.copy(alpha = 0.85f))
        Spacer(Modifier.height(6.dp))
        Text(text = "${nf(coins.toLong())} XP-Münzen", color = color, fontWeight = FontWeight.Bold)
        if (!canAfford) {
            Spacer(Modifier.height(6.dp))
            // The balance shown here comes from the current shop state, not from the coins
            // parameter, and reads 0 while that state is null.
            Text(text = "Zu wenig XP-Münzen (${nf(readShopState(state)?.coins ?: 0L)} vorhanden).", color = errorRed, fontSize = 13.sp)
        }
    }
}

@Composable
internal fun BuyButton(item: ShopItem, shopRepository: ShopRepository, questRepository: QuestRepository, enabled: Boolean, state: MutableState<ShopItem?>, message: MutableState<String>, feedback: MutableState<String>, shopState: MutableState<ShopState?>, color: Color,) {
    // The pending item is cleared before doBuy runs, so the dialog closes whatever the purchase
    // outcome; results reach the user only through message and feedback.
    TextButton(
        onClick = {
            setPendingItem(state, null)
            doBuy(shopRepository, message, questRepository, feedback, shopState, item)
        },
        enabled = enabled,
    ) {
        Text(text = "Kaufen", color = color, fontWeight = FontWeight.Bold)
    }
}

@Composable
internal fun CancelButton(state: MutableState<ShopItem?>, color: Color) {
    // Cancelling only clears the pending item and touches no repository, so nothing is bought.
    TextButton(onClick = { setPendingItem(state, null) }) { Text(text = "Abbrechen", color = color) }
}
