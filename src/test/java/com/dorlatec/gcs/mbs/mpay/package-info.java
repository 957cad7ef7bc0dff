/**
 * The app's tests. They run on the JDK's TLS, not Conscrypt: the stand-in issuer server shares
 * their JVM, where Conscrypt cannot serve it, and the JDK's needs no native library on any machine.
 */
@ConscryptMode(ConscryptMode.Mode.OFF)
package com.dorlatec.gcs.mbs.mpay;

import org.robolectric.annotation.ConscryptMode;
