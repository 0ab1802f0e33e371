/*
 * Declares the card-emulation interfaces: one worker answers reader command bytes, another
 * computes the authentication values, and the KZHNO worker reuses the main implementation by
 * delegation.
 */
package ru.cyvezo.transport.virtualcard

/**
 * Takes a command's bytes and returns the reply's bytes.
 */
interface VirtualCipurseAPDUWorker {
    fun processAPDU(apdu: ByteArray): ByteArray
}

/** The reader's mutual authentication, card side: the card's answer to TR (CP), and the reader's proof for PR (CT). */
interface VirtualCipurseCryptoWorker {
    fun calcCP(vid: String, vuid: ByteArray, tr: ByteArray): ByteArray

    fun calcCT(vid: String, vuid: ByteArray, pr: ByteArray): ByteArray
}

/** The KZHNO variant answers readers as the main one does. */
class VirtualKZHNOCipurseAPDUWorkerImpl(cardWorker: VirtualCipurseCardWorkerImpl, cryptoWorker: VirtualCipurseCryptoWorkerImpl) :
    VirtualCipurseAPDUWorker by VirtualCipurseAPDUWorkerImpl(cardWorker, cryptoWorker)
