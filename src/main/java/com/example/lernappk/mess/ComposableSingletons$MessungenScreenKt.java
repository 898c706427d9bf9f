/*
 * Holds two Compose lambdas for a measurements list screen as static singletons. The first renders
 * a bold title text and the second adds a 20 dp vertical spacer inside a lazy list item scope.
 * Both are created in their field initializers, so the static block only sets INSTANCE. Callers
 * get the lambdas through the getters, which return the same instances on every call.
 */
package com.example.lernappk.mess;

import androidx.compose.foundation.layout.SizeKt;
import androidx.compose.foundation.layout.SpacerKt;
import androidx.compose.foundation.lazy.LazyItemScope;
import androidx.compose.material3.TextKt;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;
import androidx.compose.runtime.internal.ComposableLambdaKt;
import androidx.compose.ui.Modifier;
import androidx.compose.ui.text.font.FontWeight;
import androidx.compose.ui.unit.Dp;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.functions.Function3;

public final class ComposableSingletons$MessungenScreenKt {
  public static final ComposableSingletons$MessungenScreenKt INSTANCE;

  /**
   * Title content: the text "Messungen" in bold, with all other Text parameters left at their
   * defaults.
   */
  private static Function2<Composer, Integer, Unit> lambda$1110618651 = (Function2) ComposableLambdaKt.composableLambdaInstance(-1110618651, false, new Function2<Composer, Integer, Unit>() {
    public final Unit invoke(Composer $composer, Integer $changed) {
      ComposerKt.sourceInformation($composer, "C28@1128L47:MessungenScreen.kt#gmexh2");
      if ($composer.shouldExecute((0x3&$changed)!=2, $changed&0x1)) {
        if (ComposerKt.isTraceInProgress()) {
          ComposerKt.traceEventStart(-1110618651, $changed, -1, "com.example.lernappk.mess.ComposableSingletons$MessungenScreenKt.lambda$-1110618651.<anonymous> (MessungenScreen.kt:28)");
        }
        // The bold FontWeight is the only non-default style argument, which is why the flag values
        // differ from a plain Text call.
        TextKt.Text_Nvy7gAk("Messungen", null, 0L, null, 0L, null, FontWeight.Companion.getBold(), null, 0L, null, null, 0L, 0, false, 0, 0, null, null, $composer, 1572870, 0, 262078);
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

  /**
   * Content for a LazyColumn item: receives LazyItemScope as receiver and emits only empty
   * vertical space.
   */
  private static Function3<LazyItemScope, Composer, Integer, Unit> lambda$1843334914 = (Function3) ComposableLambdaKt.composableLambdaInstance(1843334914, false, new Function3<LazyItemScope, Composer, Integer, Unit>() {
    public final Unit invoke(LazyItemScope $this$item, Composer $composer, Integer $changed) {
      ComposerKt.sourceInformation($composer, "C61@2953L30:MessungenScreen.kt#gmexh2");
      // Skips the body when the composer reports that nothing relevant changed; the else branch
      // then skips the group.
      if ($composer.shouldExecute(((0x11&$changed)!=16), $changed&0x1)) {
        if (ComposerKt.isTraceInProgress()) {
          ComposerKt.traceEventStart(1843334914, $changed, -1, "com.example.lernappk.mess.ComposableSingletons$MessungenScreenKt.lambda$1843334914.<anonymous> (MessungenScreen.kt:61)");
        }
        // A Spacer with a fixed 20 dp height and no width, so it only separates rows vertically.
        SpacerKt.Spacer(SizeKt.height_3ABfNKs((Modifier) Modifier.Companion, Dp.constructor_impl(20.0f)), $composer, 6);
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

  static {
    // Both lambdas are already initialized by this point, so this block only creates the
    // singleton.
    ComposableSingletons$MessungenScreenKt _ComposableSingletons$MessungenScreenKt = new ComposableSingletons$MessungenScreenKt();
    INSTANCE = _ComposableSingletons$MessungenScreenKt;
  }

  /**
   * Getter for the title lambda; the leading underscore marks the negative key used when it was
   * created.
   */
  public final Function2<Composer, Integer, Unit> getLambda$_1110618651$app() {
    return lambda$1110618651;
  }

  public final Function3<LazyItemScope, Composer, Integer, Unit> getLambda$1843334914$app() {
    return lambda$1843334914;
  }
}
