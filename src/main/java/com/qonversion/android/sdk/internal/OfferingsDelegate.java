package com.qonversion.android.sdk.internal;

import com.qonversion.android.sdk.dto.offerings.QOffering;

import kotlin.Metadata;

import org.jetbrains.annotations.Nullable;

@Metadata(
   d1 = "\0\u0016\n\u0002\u0018\u0002\n\u0002\u0010\0\n\u0002\u0018\u0002\n\0\n\u0002\u0018\u0002\n\u0002\b\u0003\b`\u0018\u00002\u00020\u0001J\u0019\u0010\u0005\u001a\u00020\u00042\b\u0010\u0003\u001a\u0004\u0018\u00010\u0002H&\u00a2\u0006\u0004\b\u0005\u0010\u0006\u00a8\u0006\u0007",
   d2 = {"Lcom/qonversion/android/sdk/internal/OfferingsDelegate;", "", "Lcom/qonversion/android/sdk/dto/offerings/QOffering;", "offering", "Lkotlin/b2;", "offeringByIDWasCalled", "(Lcom/qonversion/android/sdk/dto/offerings/QOffering;)V", "sdk_release"},
   k = 1,
   mv = {1, 4, 0}
)
public interface OfferingsDelegate {
   void offeringByIDWasCalled(@Nullable QOffering offering);
}
