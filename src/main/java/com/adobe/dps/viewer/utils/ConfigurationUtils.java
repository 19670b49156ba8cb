/*
 * Decides whether the running app was signed for development by inspecting its package signatures,
 * and caches the answer in a static field. isDevelopmentBuild reads the signatures through
 * PackageManager and treats an absent or empty list as development. Otherwise it checks each
 * signature against a hash constant, then parses it as X.509 and compares the subject to DEBUG_DN,
 * stopping at the first match.
 */
package com.adobe.dps.viewer.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.security.auth.x500.X500Principal;

public class ConfigurationUtils {
    public static boolean isDevelopmentBuild(Context context) {
        // Only the first call queries PackageManager; later calls return the cached value.
        if (_isDevelopmentBuild == null) {
            try {
                Signature[] sigs = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES).signatures;
                boolean debug = false;
                if (sigs == null || sigs.length == 0) {
                    debug=true;
                } else {
                    for (Signature sig : sigs) {
                        // Either a known debug signature hash or a certificate issued to the Android debug subject
                        if (sig.hashCode() == 0x14CD1531) {
                            debug=true;
                            break;
                        } else {
                            // A signature that cannot be parsed as a certificate is skipped, and
                            // the scan continues with the next one.
                            try {
                                CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
                                final InputStream input = new ByteArrayInputStream(sig.toByteArray());
                                X509Certificate cert = (X509Certificate)certFactory.generateCertificate(input);

                                if (cert.getSubjectX500Principal().equals(DEBUG_DN)) {
                                    debug=true;
                                    break;
                                }
                            }
                            catch (CertificateException e) {}
                        }
                    }
                }

                _isDevelopmentBuild = debug;
            }
            catch (PackageManager.NameNotFoundException e) {
                // An unresolvable package name is cached as not development.
                _isDevelopmentBuild = false;
            }
        }
        return _isDevelopmentBuild;
    }

    /**
     * Boxed so null can mean not yet computed.
     */
    private static Boolean _isDevelopmentBuild = null;
    private static final X500Principal DEBUG_DN = new X500Principal("CN=Android Debug,O=Android,C=US");
}
