package com.example.lernappk.admin

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.lernappk.ui.theme.errorRed
import com.example.lernappk.ui.theme.textGray
import com.example.lernappk.ui.theme.textWhite

/**
 * Each lambda is a val created once when the object is initialised, so every getter returns the
 * same instance on every call. None of them captures outside state.
 */
public object `ComposableSingletons$AddQuestionScreenKt` {
  private val backIconLambda: @Composable() () -> Unit = {
    Icon(imageVector = Icons.Default.ArrowBack, contentDescription = "Zurück", tint = textWhite)
  }

  /**
   * The RowScope receiver means this content can only be invoked from a Row-scoped slot.
   */
  private val removeImageLambda: @Composable() RowScope.() -> Unit = {
    Text(text = "Bild entfernen", color = errorRed, fontSize = 13.sp)
  }

  private val pickImageLambda: @Composable() RowScope.() -> Unit = {
    Text(text = "Bild aus Galerie wählen", color = textWhite, fontWeight = FontWeight.Bold)
  }

  private val questionPlaceholderLambda: @Composable() () -> Unit = {
    Text(text = "Frage eingeben...", color = textGray)
  }

  private val cardHintLambda: @Composable() ColumnScope.() -> Unit = {
    Text(text =
        "Tippe auf A, B, C oder D um die richtige Antwort zu markieren (grün = richtig)", modifier
        = Modifier.padding(12.dp), color = textGray, fontSize = 12.sp)
  }

  /**
   * JvmName sets the JVM method name, which contains '$' and differs from the Kotlin name. Java
   * callers must use the annotated name.
   */
  @JvmName(name = "getLambda\$_690218215\$app")
  public fun getLambda_690218215(): @Composable() () -> Unit = backIconLambda

  @JvmName(name = "getLambda\$_826518801\$app")
  public fun getLambda_826518801(): @Composable() RowScope.() -> Unit = removeImageLambda

  @JvmName(name = "getLambda\$1474281771\$app")
  public fun getLambda1474281771(): @Composable() RowScope.() -> Unit = pickImageLambda

  @JvmName(name = "getLambda\$363334449\$app")
  public fun getLambda363334449(): @Composable() () -> Unit = questionPlaceholderLambda

  @JvmName(name = "getLambda\$2045165193\$app")
  public fun getLambda2045165193(): @Composable() ColumnScope.() -> Unit = cardHintLambda
}
