/*
 * Declares the receiver that pointer-input handlers run in. It exposes the size being handled, as
 * a single long value, and the platform ViewConfiguration, and because it is a Density, handlers
 * can convert between dp, sp and pixel values. awaitPointerEventScope takes a suspending block in
 * Continuation-passing form and runs it with an AwaitPointerEventScope. DefaultImpls holds the
 * Density conversions for implementers. Each helper checks that the scope is non-null and hands
 * it, as the Density, to the matching Density.DefaultImpls method, so every result comes from the
 * scope's own density values.
 */
package androidx.compose.ui.input.pointer;

import androidx.compose.runtime.Stable;
import androidx.compose.ui.geometry.Rect;
import androidx.compose.ui.platform.ViewConfiguration;
import androidx.compose.ui.unit.Density;
import androidx.compose.ui.unit.DpRect;

import kotlin.jvm.internal.Intrinsics;

import kotlin.coroutines.Continuation;

import kotlin.jvm.functions.Function2;

public interface PointerInputScope extends Density {
    long getSize_YbymL2g();

    ViewConfiguration getViewConfiguration();

    <R> Object awaitPointerEventScope(Function2<? super AwaitPointerEventScope, ? super Continuation<? super R>, ? extends Object> block, Continuation<? super R> continuation);

    /**
     * Static forms of the Density conversions for implementing classes. None of them holds state,
     * and the explicit scope argument takes the place of the receiver.
     */
    public final class DefaultImpls {
        @Stable
        public static int roundToPx_0680j_4(PointerInputScope pointerInputScope, float f) {
            // The scope is checked before delegating, so a null scope fails here with the Kotlin
            // null-check exception rather than somewhere deeper inside Density.
            Intrinsics.checkNotNullParameter(pointerInputScope, "this");
            return Density.DefaultImpls.roundToPx_0680j_4(pointerInputScope, f);
        }

        @Stable
        public static float toPx_0680j_4(PointerInputScope pointerInputScope, float f) {
            Intrinsics.checkNotNullParameter(pointerInputScope, "this");
            return Density.DefaultImpls.toPx_0680j_4(pointerInputScope, f);
        }

        @Stable
        public static Rect toRect(PointerInputScope pointerInputScope, DpRect receiver) {
            // Both the scope and the DpRect must be non-null. The pixel Rect is then built from
            // the DpRect using the scope's density.
            Intrinsics.checkNotNullParameter(pointerInputScope, "this");
            Intrinsics.checkNotNullParameter(receiver, "receiver");
            return Density.DefaultImpls.toRect(pointerInputScope, receiver);
        }

        @Stable
        public static long toSp_0xMU5do(PointerInputScope pointerInputScope, float f) {
            Intrinsics.checkNotNullParameter(pointerInputScope, "this");
            return Density.DefaultImpls.toSp_0xMU5do(pointerInputScope, f);
        }

        @Stable
        public static int roundToPx__R2X_6o(PointerInputScope pointerInputScope, long j) {
            Intrinsics.checkNotNullParameter(pointerInputScope, "this");
            return Density.DefaultImpls.roundToPx__R2X_6o(pointerInputScope, j);
        }

        @Stable
        public static float toDp_GaN1DYA(PointerInputScope pointerInputScope, long j) {
            Intrinsics.checkNotNullParameter(pointerInputScope, "this");
            return Density.DefaultImpls.toDp_GaN1DYA(pointerInputScope, j);
        }

        @Stable
        public static float toPx__R2X_6o(PointerInputScope pointerInputScope, long j) {
            Intrinsics.checkNotNullParameter(pointerInputScope, "this");
            return Density.DefaultImpls.toPx__R2X_6o(pointerInputScope, j);
        }

        @Stable
        public static long toSp_kPz2Gy4(PointerInputScope pointerInputScope, float f) {
            Intrinsics.checkNotNullParameter(pointerInputScope, "this");
            return Density.DefaultImpls.toSp_kPz2Gy4_2(pointerInputScope, f);
        }

        @Stable
        public static float toDp_u2uoSUM(PointerInputScope pointerInputScope, float f) {
            Intrinsics.checkNotNullParameter(pointerInputScope, "this");
            return Density.DefaultImpls.toDp_u2uoSUM_2(pointerInputScope, f);
        }

        @Stable
        public static float toDp_u2uoSUM_2(PointerInputScope pointerInputScope, int i) {
            Intrinsics.checkNotNullParameter(pointerInputScope, "this");
            return Density.DefaultImpls.toDp_u2uoSUM(pointerInputScope, i);
        }

        @Stable
        public static long toSp_kPz2Gy4_2(PointerInputScope pointerInputScope, int i) {
            Intrinsics.checkNotNullParameter(pointerInputScope, "this");
            return Density.DefaultImpls.toSp_kPz2Gy4(pointerInputScope, i);
        }
    }
}
