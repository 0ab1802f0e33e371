/*
 * Emulates a card that answers command APDUs. Each command is matched by its byte prefix, sent to
 * a handler, and answered with response data followed by a status word, or with a status word
 * alone. The handlers share state between calls: the card loaded on SELECT MF, the VUID taken from
 * its 3F00 file, the TR/PR challenge values, and flags for PACS mode, ID-info selection,
 * authentication and a pending update. Reads follow a SELECT of the service and then of the MF.
 * Writes also need a challenge followed by a matching auth, and a finish command clears the
 * session flags again. Failure paths report CARD_ERROR through App.setCardStatus and return the
 * ERROR status word.
 */
package ru.cyvezo.transport.virtualcard

import helpers.AppHelpers
import helpers.CardHelpers
import security.SecureRandomSource

import card.mifare.AppConfig
import card.mifare.AppLogger
import card.mifare.Base64Helper
import card.mifare.fromHex

import java.util.Calendar
import java.util.concurrent.TimeUnit
import kotlin.math.abs

import ru.cyvezo.transport.App
import ru.cyvezo.transport.R
import ru.cyvezo.transport.virtualcard.VirtualCipurseAPDUConst.AUTH_PREFIX
import ru.cyvezo.transport.virtualcard.VirtualCipurseAPDUConst.CHALLENGE_PREFIX
import ru.cyvezo.transport.virtualcard.VirtualCipurseAPDUConst.FID_ID_INFO
import ru.cyvezo.transport.virtualcard.VirtualCipurseAPDUConst.FINISH_PREFIX
import ru.cyvezo.transport.virtualcard.VirtualCipurseAPDUConst.READ_BF_PREFIX
import ru.cyvezo.transport.virtualcard.VirtualCipurseAPDUConst.READ_BF_PREFIX_00
import ru.cyvezo.transport.virtualcard.VirtualCipurseAPDUConst.READ_IDF
import ru.cyvezo.transport.virtualcard.VirtualCipurseAPDUConst.READ_IMAGE_POSTFIX
import ru.cyvezo.transport.virtualcard.VirtualCipurseAPDUConst.READ_LF_PREFIX
import ru.cyvezo.transport.virtualcard.VirtualCipurseAPDUConst.READ_VRF
import ru.cyvezo.transport.virtualcard.VirtualCipurseAPDUConst.SELECT_FILE_PREFIX
import ru.cyvezo.transport.virtualcard.VirtualCipurseAPDUConst.SELECT_MF
import ru.cyvezo.transport.virtualcard.VirtualCipurseAPDUConst.SELECT_SERVICE_PREFIX
import ru.cyvezo.transport.virtualcard.VirtualCipurseAPDUConst.UPDATE_BF_PREFIX
import ru.cyvezo.transport.virtualcard.VirtualCipurseAPDUConst.UPDATE_IDF_PREFIX
import ru.cyvezo.transport.virtualcard.VirtualCipurseAPDUConst.UPDATE_IMAGE_POSTFIX
import ru.cyvezo.transport.virtualcard.VirtualCipurseAPDUConst.UPDATE_LF_PREFIX

/**
 * Takes the card data source and the crypto calculations as collaborators; no card is held until a
 * SELECT command loads one through initCard.
 */
class VirtualCipurseAPDUWorkerImpl(
    private val cardWorker: VirtualCipurseCardWorker,
    private val cryptoWorker: VirtualCipurseCryptoWorker
) : VirtualCipurseAPDUWorker {

    /**
     * Codes passed to App.setCardStatus: the negative values mark disable and error, the positive
     * ones mark the read, write and success phases.
     */
    val CARD_DISABLE = -1
    val CARD_ERROR = -2
    val CARD_READ = 1
    val CARD_WRITE = 2
    val CARD_SUCCESS = 3
    var CARD_WAIT = 0
        private set

    /**
     * Current card; set by initCard and replaced after each successful update, so later reads
     * return the written data.
     */
    private var mCard: VirtualCard? = null

    /**
     * Set by a SELECT of the ID-info file while in PACS mode; it gates the PACS binary read.
     */
    private var idInfoSelected = false
    /**
     * True after the PACS AID is selected; in this mode challenge, auth and update are refused,
     * and the only read answered is ID info.
     */
    private var pacsMode = false
    /**
     * Set by an update and cleared by finish or a service select; while it is set, reading VRF
     * does not raise App.cardDataChanged.
     */
    private var cardUpdate = false
    /**
     * Set only by a matching auth and cleared by SELECT, by challenge, at the start of auth and by
     * finish, so every update needs a fresh challenge and auth pair.
     */
    private var authenticated = false

    /**
     * TR is taken from the terminal's challenge command and PR is the random value sent back; PR
     * is cleared after one auth.
     */
    private var mTR: ByteArray? = null
    private var mPR: ByteArray? = null
    /**
     * VUID read from the MF data on SELECT MF; used by challenge, auth and the PACS ID info.
     */
    private var mVUID: ByteArray? = null

    init {
        AppLogger.log("CARDINIT", "INIt VirtualCipurseAPDUWorker", false)
    }

    /** A command too short for the header it is compared with answers ERROR. */
    override fun processAPDU(apdu: ByteArray): ByteArray = try {
        // Exceptions that escape dispatch, mainly from the prefix checks that do not catch their
        // own errors, become CARD_ERROR and ERROR here.
        dispatch(apdu)
    } catch (e: Exception) {
        App.setCardStatus(CARD_ERROR)
        VirtualCipurseStatusWord.ERROR
    }

    private fun dispatch(apdu: ByteArray): ByteArray {
        // The checks run in this order and the first match wins; a command shorter than a later
        // check's header makes that check throw, which processAPDU turns into ERROR.
        return when {
            isSelectCmd(apdu) -> {
                AppLogger.log("HCE_EMULATOR", "IS SELECT", false)
                select(apdu)
            }

            isReadFileCmd(apdu) -> {
                AppLogger.log("HCE_EMULATOR", "IS READ", false)
                readFile(apdu)
            }

            isUpdateFileCmd(apdu) -> {
                AppLogger.log("HCE_EMULATOR", "IS UPDATE", false)
                updateFile(apdu)
            }

            isChallengeCmd(apdu) -> {
                AppLogger.log("HCE_EMULATOR", "IS CHALLENGE", false)
                challenge(apdu)
            }

            isAuthCmd(apdu) -> {
                AppLogger.log("HCE_EMULATOR", "IS AUTH", false)
                auth(apdu)
            }

            isFinishCmd(apdu) -> {
                AppLogger.log("HCE_EMULATOR", "IS FINISH", false)
                finish()
            }

            else -> {
                AppLogger.log("HCE_EMULATOR", "IS UNKNOWN", false)
                App.setCardStatus(CARD_ERROR)
                VirtualCipurseStatusWord.ERROR
            }
        }
    }

    /**
     * Ends the session by marking success and dropping the write and auth flags, so another update
     * needs a new challenge and auth; a failure to set cardDataChanged is ignored.
     */
    private fun finish(): ByteArray {
        App.setCardStatus(CARD_SUCCESS)
        cardUpdate = false
        authenticated = false
        try {
            App.cardDataChanged = true
        } catch (e: Exception) {
        }
        return VirtualCipurseStatusWord.SUCCESS
    }

    private fun auth(apdu: ByteArray): ByteArray {
        // Any earlier authentication is dropped first, so a failed or malformed auth leaves the
        // worker unauthenticated.
        authenticated = false
        return try {
            if (pacsMode) {
                throw Exception()
            }
            // Bytes 5..36 (32 bytes) are compared with the value computed from the VID, the VUID
            // from SELECT MF and the PR sent by the last challenge. A PR answers one auth only:
            // without a challenge since the last auth mPR is null, and the result is ERROR.
            val paFromIS = apdu.copyOfRange(5, 37)
            // mCard and mVUID must come from a prior SELECT MF; if either is null, the !! throws
            // and the catch answers ERROR.
            val pa = cryptoWorker.calcCT(mCard!!.vid, mVUID!!, mPR!!)
            mPR = null
            if (paFromIS.contentEquals(pa)) {
                authenticated = true
                VirtualCipurseStatusWord.SUCCESS
            } else {
                App.setCardStatus(CARD_ERROR)
                VirtualCipurseStatusWord.ERROR
            }
        } catch (e: Exception) {
            App.setCardStatus(CARD_ERROR)
            VirtualCipurseStatusWord.ERROR
        }
    }

    private fun challenge(apdu: ByteArray): ByteArray {
        // Starting a challenge cancels authentication until the matching auth arrives.
        authenticated = false
        return try {
            if (pacsMode) {
                throw Exception()
            }
            // Bytes 5..26 (22 bytes) are kept as TR; a command shorter than 27 bytes throws here
            // and gets ERROR.
            mTR = apdu.copyOfRange(5, 27)

            AppLogger.log(
                "HCE_CHALLENGE",
                "VID = ${mCard!!.vid}, VUID = ${mVUID?.let { Base64Helper.encode(it) }}, TR = ${mTR?.let {
                    Base64Helper.encode(
                        it
                    )
                }}",
                false
            )

            // The response is the CP value computed from VID, VUID and TR, then a fresh random PR,
            // then SUCCESS; the PR is stored for the next auth to check.
            val pc = cryptoWorker.calcCP(mCard!!.vid, mVUID!!, mTR!!)
            mPR = SecureRandomSource.bytes()
            successData(pc + mPR!!)
        } catch (e: Exception) {
            App.setCardStatus(CARD_ERROR)
            VirtualCipurseStatusWord.ERROR
        }
    }


    private fun updateFile(apdu: ByteArray): ByteArray {
        return try {
            // Writes need authentication and must not be in PACS mode.
            if (pacsMode || !authenticated) {
                throw Exception()
            }
            // The card is recorded as updated and the write flag is set before the sub-command is
            // recognised, so an unrecognised update still leaves cardUpdate true.
            cardWorker.putToUpdatedCardList(this.mCard!!.vid)
            App.setCardStatus(CARD_WRITE)
            cardUpdate = true

            when {
                // IDF update: the data after the 6-byte header replaces file 5F02 whole, and every
                // other file is carried over from mCard.
                apdu.copyOfRange(0, 6).contentEquals(UPDATE_IDF_PREFIX) -> {
                    AppLogger.log("HCE_EMULATOR", "IS UPDATE IDF", false)

                    val card = VirtualCard(
                        mCard!!.vid,
                        null,
                        null,
                        mCard!!.expDate,
                        mCard!!.file3F00,
                        mCard!!.file5F01,
                        BinaryFile(apdu.copyOfRange(6, apdu.size)),
                        mCard!!.file5F03,
                        mCard!!.token,
                        mCard!!.type
                    )

                    // The card is persisted before mCard is replaced, so if updateCard throws, the
                    // in-memory card stays as it was.
                    cardWorker.updateCard(card)
                    mCard = card
                    VirtualCipurseStatusWord.SUCCESS
                }

                apdu.copyOfRange(3, 6).contentEquals(UPDATE_IMAGE_POSTFIX) -> {
                    AppLogger.log("HCE_EMULATOR", "IS UPDATE IMAGE", false)
                    // P1 (byte 2) is a 1-based record number: P1 = 1 writes records[0], and P1 = 0
                    // gives index -1 and RECORD_NOT_FOUND. Bytes are signed, so P1 of 0x80 or
                    // above is also negative and rejected.
                    val index = apdu[2] - 1
                    if (index < 0 || mCard!!.file5F01!!.records.size <= index) {
                        App.setCardStatus(CARD_ERROR)
                        VirtualCipurseStatusWord.RECORD_NOT_FOUND
                    } else {
                        // Builds a new record list in which only the indexed record is replaced by
                        // the data after the header; the other records keep their existing arrays.
                        val file5F01 = mCard!!.file5F01!!.records.mapIndexed { i, bytes ->
                            if (i == index) {
                                apdu.copyOfRange(6, apdu.size)
                            } else {
                                bytes
                            }
                        }
                        val card = VirtualCard(
                            mCard!!.vid,
                            null,
                            null,
                            mCard!!.expDate,
                            mCard!!.file3F00,
                            LinearRecordFile(file5F01),
                            mCard!!.file5F02,
                            mCard!!.file5F03,
                            mCard!!.token,
                            mCard!!.type
                        )

                        cardWorker.updateCard(card)
                        mCard = card
                        VirtualCipurseStatusWord.SUCCESS
                    }
                }

                else -> {
                    AppLogger.log("HCE_EMULATOR", "IS UPDATE UNKNOWN", false)
                    App.setCardStatus(CARD_ERROR)
                    VirtualCipurseStatusWord.ERROR
                }
            }
        } catch (e: Exception) {
            App.setCardStatus(CARD_ERROR)
            VirtualCipurseStatusWord.ERROR
        }
    }

    private fun readFile(apdu: ByteArray): ByteArray {
        // Read status is set on entry and is overwritten by CARD_ERROR on any failure below.
        App.setCardStatus(CARD_READ)
        return try {
            if (pacsMode) {
                // In PACS mode the only command answered is a binary read with the
                // READ_BF_PREFIX_00 header after ID info was selected; the rest of the command is
                // not examined.
                if (apdu.copyOfRange(0, 2).contentEquals(READ_BF_PREFIX_00) && idInfoSelected) {
                    successData(generateIdInfo())
                } else {
                    App.setCardStatus(CARD_ERROR)
                    VirtualCipurseStatusWord.ERROR
                }
            } else {
                when {
                    // IDF and VRF reads must match the whole command exactly, not only a prefix.
                    apdu.contentEquals(READ_IDF) -> {
                        successData(mCard!!.file5F02!!.data)
                    }

                    apdu.contentEquals(READ_VRF) -> {
                        // A VRF read outside an update session raises App.cardDataChanged; if that
                        // setter fails, the failure is ignored.
                        if (!cardUpdate) {
                            try {
                                App.cardDataChanged = true
                            } catch (e: Exception) {
                            }
                        }
                        successData(mCard!!.file5F03!!.data)
                    }

                    // Image reads compare everything after P1 with READ_IMAGE_POSTFIX and treat P1
                    // as the 1-based record number, as in updateFile; an out-of-range record
                    // returns RECORD_NOT_FOUND without setting CARD_ERROR.
                    apdu.copyOfRange(3, apdu.size).contentEquals(READ_IMAGE_POSTFIX) -> {
                        val index = apdu[2] - 1
                        if (index < 0 || mCard!!.file5F01!!.records.size <= index) {
                            VirtualCipurseStatusWord.RECORD_NOT_FOUND
                        } else {
                            successData(mCard!!.file5F01!!.records[index])
                        }
                    }

                    else -> {
                        App.setCardStatus(CARD_ERROR)
                        VirtualCipurseStatusWord.ERROR
                    }
                }
            }
        } catch (e: Exception) {
            App.setCardStatus(CARD_ERROR)
            VirtualCipurseStatusWord.ERROR
        }
    }

    private fun select(apdu: ByteArray): ByteArray {
        // A card state of 3, or of 0 or below, makes the next SELECT MF run the full checks in
        // checkCardAvailable.
        if (App.cardState == 3 || App.cardState <= 0) {
            App.checkRequired = true
        }
        App.setCardStatus(CARD_READ)
        return try {
            when {
                apdu.copyOfRange(0, 7).contentEquals(SELECT_MF) -> {
                    AppLogger.log("HCE_EMULATOR", "IS SELECT MF", false)
                    // SELECT MF loads or reuses the card. If the card passes checkCardAvailable,
                    // it derives the VUID, clears checkRequired and answers the 3F00 data.
                    authenticated = false
                    initCard()
                    if (checkCardAvailable(mCard)) {
                        mVUID = getVUIDFromMF(mCard!!.file3F00)
                        App.checkRequired = false
                        idInfoSelected = false
                        successData(mCard!!.file3F00.data)
                    } else {
                        App.setCardStatus(CARD_ERROR)
                        VirtualCipurseStatusWord.ERROR
                    }
                }

                else -> {
                    cardUpdate = false
                    authenticated = false
                    // The service AID is a hex string resource chosen by app variant; the expected
                    // command is SELECT_SERVICE_PREFIX, then the length byte from
                    // AppHelpers.lengthHex, then the AID.
                    val aid = if (AppConfig.appVariant == 43) {
                        App.getContext().getString(R.string.VIRTUAL_AID_ADDITIONAL_01).fromHex()
                    } else {
                        App.getContext().getString(R.string.VIRTUAL_AID).fromHex()
                    }
                    when {
                        apdu.contentEquals(
                            SELECT_SERVICE_PREFIX + AppHelpers.lengthHex(aid.size).fromHex() + aid
                        ) -> {
                            AppLogger.log("HCE_EMULATOR", "IS SELECT SERVICE", false)

                            AppLogger.log("HCE_EMULATOR", "IS SELECT SERVICE GET CARD", false)
                            // Selecting the service resets the app card state and leaves PACS
                            // mode; card availability is checked only on SELECT MF, not here.
                            App.resetCardState()
                            initCard()

                            pacsMode = false
                            idInfoSelected = false
                            VirtualCipurseStatusWord.SUCCESS
                        }

                        else -> {
                            // The PACS AID is matched the same way; after it, a SELECT of the
                            // ID-info file is accepted only while pacsMode is true.
                            val pAid = App.getContext().getString(R.string.PACS_AID).fromHex()
                            when {
                                apdu.contentEquals(
                                    SELECT_SERVICE_PREFIX + AppHelpers.lengthHex(pAid.size).fromHex() + pAid
                                ) -> {
                                    pacsMode = true
                                    idInfoSelected = false
                                    VirtualCipurseStatusWord.SUCCESS
                                }

                                pacsMode && apdu.copyOfRange(0, 7).contentEquals(
                                    SELECT_FILE_PREFIX + FID_ID_INFO
                                ) -> {
                                    idInfoSelected = true
                                    VirtualCipurseStatusWord.SUCCESS
                                }

                                else -> {
                                    AppLogger.log("HCE_EMULATOR", "IS SELECT UNKNOWN", false)
                                    App.setCardStatus(CARD_ERROR)
                                    VirtualCipurseStatusWord.ERROR
                                }
                            }
                        }
                    }
                }
            }
        } catch (e: Exception) {
            AppLogger.log("HCE_EMULATOR", "IS SELECT EXCEPTION", false)
            App.setCardStatus(CARD_ERROR)
            VirtualCipurseStatusWord.ERROR
        }
    }

    private fun initCard() {
        // The cached card is reused only while the card worker reports the selected-card value as
        // valid; otherwise it is reloaded from the card worker.
        if (mCard != null && cardWorker.checkSelectedCardValueValid()) {
            AppLogger.log("CARDINIT", "USE  CURRENT mCARD", false)
        } else {
            mCard = cardWorker.getSelectedCard()
        }
    }

    /**
     * Only this classifier catches input that is too short, returning false so that the later
     * checks are tried.
     */
    private fun isSelectCmd(apdu: ByteArray): Boolean {
        return try {
            apdu.copyOfRange(0, 4).contentEquals(SELECT_SERVICE_PREFIX) ||
                    apdu.copyOfRange(0, 7).contentEquals(SELECT_MF) ||
                    apdu.copyOfRange(0, 5).contentEquals(SELECT_FILE_PREFIX)
        } catch (e: Exception) {
            false
        }
    }

    private fun isReadFileCmd(apdu: ByteArray): Boolean {
        return apdu.copyOfRange(0, 2).contentEquals(READ_LF_PREFIX) ||
                apdu.copyOfRange(0, 2).contentEquals(READ_BF_PREFIX) ||
                apdu.copyOfRange(0, 2).contentEquals(READ_BF_PREFIX_00)
    }

    private fun isUpdateFileCmd(apdu: ByteArray): Boolean {
        return apdu.copyOfRange(0, 2).contentEquals(
            UPDATE_LF_PREFIX
        ) || apdu.copyOfRange(0, 2).contentEquals(UPDATE_BF_PREFIX)
    }

    private fun isChallengeCmd(apdu: ByteArray): Boolean {
        return apdu.copyOfRange(0, 5).contentEquals(CHALLENGE_PREFIX)
    }

    private fun isAuthCmd(apdu: ByteArray): Boolean {
        return apdu.copyOfRange(0, 5).contentEquals(AUTH_PREFIX)
    }

    private fun isFinishCmd(apdu: ByteArray): Boolean {
        return apdu.copyOfRange(0, 5).contentEquals(FINISH_PREFIX)
    }

    /**
     * Returns true at once when no check is required. Otherwise it refreshes the shortcut,
     * ignoring errors, and then rejects the card if it is null, locked, has a last status time 48
     * hours or more away, has a last status other than 200, lacks full data or is expired; any
     * exception also gives false.
     */
    private fun checkCardAvailable(vCard: VirtualCard?): Boolean {
        return try {
            if (App.checkRequired) {
                AppLogger.log("APDU_CHECK", "REQUIRED", false)
            } else {
                AppLogger.log("APDU_CHECK", "NOT REQUIRED", false)
                return true
            }
            vCard?.let {
                try {
                    AppLogger.log("PAY SHORT", "Start add replace", false)
                    val visualInfo =
                        cardWorker.getCardVisualInfo(it.vid)

                    VirtualCardShortcutHelper.addWithReplaceToShortcuts(
                        VirtualCardShortcutInfo(
                            it.vid,
                            cardWorker.getCardNumber(it.vid),
                            visualInfo.color,
                            visualInfo.name,
                            cardWorker.getCardColor(it.vid)?.default)
                    )

                    AppLogger.log("PAY SHORT", "finish add replace", false)
                } catch (e: Exception) {
                }
                if (App.isCardLocked(it.vid)) {
                    return false
                }

                val dateString = cardWorker.getCardLastStatusTime(it.vid)
                // The status time is cut back to local midnight before the comparison. A status at
                // 23:00 on day D counts from 00:00 on D, so at 10:00 on D+1 the difference is 34
                // hours and passes, and at 00:00 on D+2 it reaches 48 hours and fails.
                val cal = Calendar.getInstance().apply {
                    timeInMillis = dateString
                    set(Calendar.HOUR_OF_DAY, 0)
                    set(Calendar.MINUTE, 0)
                    set(Calendar.SECOND, 0)
                    set(Calendar.MILLISECOND, 0)
                }

                // Because of abs, a status time in the future counts the same as one in the past.
                val diff = abs(System.currentTimeMillis() - cal.timeInMillis)
                if (diff >= TimeUnit.HOURS.toMillis(48)) {
                    return false
                }

                val cardStatus = cardWorker.getCardLastStatus(it.vid)
                if (cardStatus != 200) {
                    return false
                }

                if (!cardWorker.cardFullDataPresent(it)) {
                    return false
                }

                if (cardWorker.cardExpDateValid(it.expDate) == VirtualCardExpDateStatus.EXPIRED) {
                    return false
                }
            } ?: return false
            true
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Appends the SUCCESS status word after the payload.
     */
    private fun successData(data: ByteArray): ByteArray {
        return data + VirtualCipurseStatusWord.SUCCESS
    }

    // 0xFF filler with the VUID bytes placed at positions 8 and 10..15
    private fun generateIdInfo(): ByteArray {
        var idInfo = ByteArray(16)
        idInfo[0] = 255.toByte()
        idInfo[1] = 255.toByte()
        idInfo[2] = 255.toByte()
        idInfo[3] = 255.toByte()
        idInfo[4] = 255.toByte()
        idInfo[5] = 255.toByte()
        idInfo[6] = 255.toByte()
        idInfo[7] = 255.toByte()
        idInfo[8] = mVUID!![0]
        idInfo[9] = 255.toByte()
        idInfo[10] = mVUID!![1]
        idInfo[11] = mVUID!![2]
        idInfo[12] = mVUID!![3]
        idInfo[13] = mVUID!![4]
        idInfo[14] = mVUID!![5]
        idInfo[15] = mVUID!![6]
        return idInfo
    }

    /**
     * Takes the value of tag 4A nested inside the value of tag 88 in the MF data; generateIdInfo
     * needs this result to have at least 7 bytes.
     */
    private fun getVUIDFromMF(mF: BinaryFile): ByteArray {
        return CardHelpers.tlvValue("4A".fromHex(), CardHelpers.tlvValue("88".fromHex(), mF.data))
    }
}
