/*
 * Stand-in for net.authorize.data.swiperdata.SwiperEncryptionAlgorithmType (Authorize.Net Android
 * SDK, not served here): how the swiper data is encrypted.
 */
package net.authorize.data.swiperdata;

public enum SwiperEncryptionAlgorithmType {
    TDES, AES, RSA,
}
