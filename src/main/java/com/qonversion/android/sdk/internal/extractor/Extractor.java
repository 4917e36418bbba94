package com.qonversion.android.sdk.internal.extractor;

import kotlin.Metadata;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@Metadata(
   bv = {1, 0, 3},
   d1 = "\0\u0014\n\u0002\u0018\u0002\n\0\n\u0002\u0010\0\n\0\n\u0002\u0010\u000e\n\u0002\b\u0003\b`\u0018\0*\u0004\b\0\u0010\u00012\u00020\u0002J\u0017\u0010\u0003\u001a\u00020\u00042\b\u0010\u0005\u001a\u0004\u0018\u00018\0H&\u00a2\u0006\u0002\u0010\u0006\u00a8\u0006\u0007",
   d2 = {"Lcom/qonversion/android/sdk/internal/extractor/Extractor;", "T", "", "extract", "", "response", "(Ljava/lang/Object;)Ljava/lang/String;", "sdk_release"},
   k = 1,
   mv = {1, 1, 16}
)
public interface Extractor<T> {
   @NotNull
   String extract(@Nullable T response);
}
