/*
 * Holds Compose UI content lambdas for a measurement screen as static singletons, so the same
 * instances are reused across recompositions. Each lambda renders one fixed text and is wrapped by
 * ComposableLambdaKt.composableLambdaInstance under its own integer key. One lambda is created in
 * its field initializer and the other four in the static block. Each is exposed through a getter
 * whose name marks a negative key with an underscore. Every body follows the same sequence: record
 * source information, ask the composer whether to run, optionally trace, then emit the text or
 * skip the group.
 */
package com.example.lernappk.mess;

import androidx.compose.foundation.layout.RowScope;
import androidx.compose.material3.TextKt;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;
import androidx.compose.runtime.internal.ComposableLambdaKt;
import androidx.compose.ui.unit.TextUnitKt;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.functions.Function3;

/**
 * Callers reach the lambdas only through INSTANCE and the getters at the end of the class.
 */
public final class ComposableSingletons$MessSpielScreenKt {
  public static final ComposableSingletons$MessSpielScreenKt INSTANCE;

  /**
   * Title content: shows the fixed text "Messungen" with default styling, taking no receiver
   * scope.
   */
  private static Function2<Composer, Integer, Unit> lambda$1248756155 = (Function2) ComposableLambdaKt.composableLambdaInstance(1248756155, false, new Function2<Composer, Integer, Unit>() {
    public final Unit invoke(Composer $composer, Integer $changed) {
      ComposerKt.sourceInformation($composer, "C83@3848L17:MessSpielScreen.kt#gmexh2");
      // Runs the body only when the composer decides it must; otherwise the group is skipped
      // below, which keeps recomposition cheap.
      if ($composer.shouldExecute((0x3&$changed)!=2, $changed&0x1)) {
        if (ComposerKt.isTraceInProgress()) {
          // Tracing is opt-in; every traceEventStart here is matched by a traceEventEnd after the
          // text.
          ComposerKt.traceEventStart(1248756155, $changed, -1, "com.example.lernappk.mess.ComposableSingletons$MessSpielScreenKt.lambda$1248756155.<anonymous> (MessSpielScreen.kt:83)");
        }
        // Only the text is supplied; the remaining parameters stay at null, zero or false, so the
        // Text defaults apply.
        TextKt.Text_Nvy7gAk("Messungen", null, 0L, null, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, $composer, 6, 0, 262142);
        if (ComposerKt.isTraceInProgress()) {
          ComposerKt.traceEventEnd();
        }
      }
      else {
        // Skipping keeps the previously emitted text in place without re-running the body.
        $composer.skipToGroupEnd();
      }
      return Unit.INSTANCE;
    }
  });

  /**
   * Declared without a value and assigned in the static block, after INSTANCE exists.
   */
  private static Function3<RowScope, Composer, Integer, Unit> lambda$413837475;

  private static Function3<RowScope, Composer, Integer, Unit> lambda$1201546100;

  private static Function3<RowScope, Composer, Integer, Unit> lambda$414948020;

  private static Function2<Composer, Integer, Unit> lambda$1981330149;

  static {
    // INSTANCE is assigned first, so the singleton exists before the remaining lambdas are built.
    ComposableSingletons$MessSpielScreenKt _ComposableSingletons$MessSpielScreenKt = new ComposableSingletons$MessSpielScreenKt();
    INSTANCE = _ComposableSingletons$MessSpielScreenKt;
    // Button content in a RowScope: shows a single escaped character with default text styling.
    lambda$413837475 = (Function3) ComposableLambdaKt.composableLambdaInstance(413837475, false, new Function3<RowScope, Composer, Integer, Unit>() {
      public final Unit invoke(RowScope $this$OutlinedButton, Composer $composer, Integer $changed) {
        ComposerKt.sourceInformation($composer, "C149@7803L9:MessSpielScreen.kt#gmexh2");
        if ($composer.shouldExecute(((0x11&$changed)!=16), $changed&0x1)) {
          if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventStart(413837475, $changed, -1, "com.example.lernappk.mess.ComposableSingletons$MessSpielScreenKt.lambda$413837475.<anonymous> (MessSpielScreen.kt:149)");
          }
          TextKt.Text_Nvy7gAk("\u2039", null, 0L, null, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, $composer, 6, 0, 262142);
          if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventEnd();
          }
        }
        else {
          $composer.skipToGroupEnd();
        }
        return Unit.INSTANCE;
      }
    });
    // Second button content, with the same structure as the previous one but a different escaped
    // character and key.
    lambda$1201546100 = (Function3) ComposableLambdaKt.composableLambdaInstance(-1201546100, false, new Function3<RowScope, Composer, Integer, Unit>() {
      public final Unit invoke(RowScope $this$OutlinedButton, Composer $composer, Integer $changed) {
        ComposerKt.sourceInformation($composer, "C154@8306L9:MessSpielScreen.kt#gmexh2");
        if ($composer.shouldExecute(((0x11&$changed)!=16), $changed&0x1)) {
          if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventStart(-1201546100, $changed, -1, "com.example.lernappk.mess.ComposableSingletons$MessSpielScreenKt.lambda$-1201546100.<anonymous> (MessSpielScreen.kt:154)");
          }
          TextKt.Text_Nvy7gAk("\u203a", null, 0L, null, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, $composer, 6, 0, 262142);
          if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventEnd();
          }
        }
        else {
          $composer.skipToGroupEnd();
        }
        return Unit.INSTANCE;
      }
    });
    // Button content showing "Neue Aufgabe" followed by an escaped character.
    lambda$414948020 = (Function3) ComposableLambdaKt.composableLambdaInstance(-414948020, false, new Function3<RowScope, Composer, Integer, Unit>() {
      public final Unit invoke(RowScope $this$OutlinedButton, Composer $composer, Integer $changed) {
        ComposerKt.sourceInformation($composer, "C267@16329L22:MessSpielScreen.kt#gmexh2");
        if ($composer.shouldExecute(((0x11&$changed)!=16), $changed&0x1)) {
          if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventStart(-414948020, $changed, -1, "com.example.lernappk.mess.ComposableSingletons$MessSpielScreenKt.lambda$-414948020.<anonymous> (MessSpielScreen.kt:267)");
          }
          TextKt.Text_Nvy7gAk("Neue Aufgabe \u2192", null, 0L, null, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, $composer, 6, 0, 262142);
          if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventEnd();
          }
        }
        else {
          $composer.skipToGroupEnd();
        }
        return Unit.INSTANCE;
      }
    });
    // Another no-receiver lambda; it shows the same escaped character as the first button, but at
    // 28 sp.
    lambda$1981330149 = (Function2) ComposableLambdaKt.composableLambdaInstance(-1981330149, false, new Function2<Composer, Integer, Unit>() {
      public final Unit invoke(Composer $composer, Integer $changed) {
        ComposerKt.sourceInformation($composer, "C83@3945L27:MessSpielScreen.kt#gmexh2");
        if ($composer.shouldExecute((0x3&$changed)!=2, $changed&0x1)) {
          if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventStart(-1981330149, $changed, -1, "com.example.lernappk.mess.ComposableSingletons$MessSpielScreenKt.lambda$-1981330149.<anonymous> (MessSpielScreen.kt:83)");
          }
          // Passing a font size changes the flag arguments compared with the other Text calls,
          // because one more parameter is no longer defaulted.
          TextKt.Text_Nvy7gAk("\u2039", null, 0L, null, TextUnitKt.getSp(28), null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, $composer, 24582, 0, 262126);
          if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventEnd();
          }
        }
        else {
          $composer.skipToGroupEnd();
        }
        return Unit.INSTANCE;
      }
    });
  }

  /**
   * The underscore in the getter name stands for the minus sign of the key passed to
   * composableLambdaInstance.
   */
  public final Function3<RowScope, Composer, Integer, Unit> getLambda$_1201546100$app() {
    return lambda$1201546100;
  }

  public final Function2<Composer, Integer, Unit> getLambda$_1981330149$app() {
    return lambda$1981330149;
  }

  public final Function3<RowScope, Composer, Integer, Unit> getLambda$_414948020$app() {
    return lambda$414948020;
  }

  /**
   * Returns the title lambda, which was created at class load through its field initializer.
   */
  public final Function2<Composer, Integer, Unit> getLambda$1248756155$app() {
    return lambda$1248756155;
  }

  public final Function3<RowScope, Composer, Integer, Unit> getLambda$413837475$app() {
    return lambda$413837475;
  }
}
