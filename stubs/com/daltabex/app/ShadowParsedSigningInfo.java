package com.daltabex.app;

import android.content.pm.SigningDetails;
import android.content.pm.SigningInfo;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSigningInfo;

/**
 * Stand-in for the device's SigningInfo built from a parsed APK's signing details (the
 * getPackageArchiveInfo path): Robolectric's own shadow drops those details, so the signers the
 * platform's parser verified are kept here.
 */
@Implements(SigningInfo.class)
public class ShadowParsedSigningInfo extends ShadowSigningInfo {
    @Implementation
    protected void __constructor__(SigningDetails details) {
        setSignatures(details.getSignatures());
        setPastSigningCertificates(details.getPastSigningCertificates());
    }
}
