import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

/**
 * Static holder for settings that are saved as tagged binary records. Each writer and its reader
 * must list the same fields in the same order, because nothing in the data marks where one field
 * ends and the next begins.
 */
public final class Settings {
    public static final String[] iconFiles = { "f.png", "g" };
    public static String[] textEntries;
    public static boolean hasLegacyData;
    public static int lastLevel2;
    public static boolean backupValid;
    public static int fontSize2;
    public static boolean scoreSaved;
    public static int bufferSize3;
    public static boolean compressEnabled;
    public static int byteLimit;
    public static boolean cheatsOn;
    public static int cacheLimit;
    public static boolean headerVisible;
    public static boolean debugMode2;
    public static boolean allowRetries;
    public static boolean autoStart;
    public static boolean isLocked;
    public static boolean dirty2;
    public static int lastHealth;
    public static boolean busy;
    public static boolean autoRefresh2;
    public static boolean extraOption;
    public static boolean secondaryOption;
    public static long savedValue;
    public static boolean fullScreen;
    public static boolean active;
    public static boolean allowAd;
    public static boolean adsRemoved;
    public static boolean allowAf;
    public static boolean allowAl;
    public static boolean dropKeyPressed;
    public static int connectTimeout;
    public static int maxScore;
    public static String playerName;
    public static boolean active2;
    public static boolean animations;
    public static int cropX;
    public static int cropY;
    public static int cropWidth;
    public static int hitCount;
    public static int accelX;
    public static int accelY;
    public static int bestCombo;
    public static boolean compressOn;
    public static boolean hasAs;
    public static boolean firstRun;
    public static boolean bufferEnabled;
    public static String currentProxyHost;
    public static int maxImageWidth;
    public static int enemyCount;
    public static int ammoCount;
    public static int bombCount;
    public static int cacheSize;
    public static boolean autoSave;
    public static final String[] keys;
    public static String dataUrl;
    public static String currentTitle;
    public static boolean adsEnabled;
    public static Vector emptyRecordList;
    public static Vector blockedList;
    public static boolean announced;
    public static boolean effectsOn;
    public static boolean flagAn;
    public static boolean adsEnabled2;
    public static boolean flagAp;
    public static int maxWidth;
    public static int maxHeight;
    public static boolean flagAs;
    public static boolean flagAt;
    public static boolean flagAu;
    public static boolean flagAv;
    public static boolean flagAw;
    public static boolean flagAx;
    public static boolean flagAy;
    public static boolean flagAz;
    public static boolean flagAA;
    public static boolean flagAB;
    private static boolean flagEu;
    public static boolean flagAC;
    public static String[] skinNames;
    public static boolean flagAF;
    public static boolean exportReady;
    public static int colorMode;
    public static int bestTime;
    public static int startOffset;
    private static boolean flagEv;
    public static boolean flagAI;
    public static boolean flagAJ;
    public static boolean flagAK;
    public static boolean flagAL;
    public static boolean flagAM;
    public static boolean flagAN;
    public static int borderWidth;
    public static boolean flagAO;
    public static int coinTotal;
    public static int fontSize;
    public static boolean flagAP;
    public static boolean flagAQ;
    public static boolean flagAR;
    public static boolean flagAS;
    public static int connectMode;
    public static boolean flagAW;
    public static boolean flagAX;
    public static boolean firstLaunch;
    public static int difficulty;
    public static int keyLayout;
    public static boolean flagAZ;
    public static boolean flagBa;
    public static boolean flagBb;
    public static boolean checked;
    public static boolean flagBd;
    public static boolean flagBe;
    public static int actionMode;
    public static boolean active3;
    public static int bonusPoints;
    public static int bonusLives;
    public static boolean flagBg;
    public static boolean downloadDone;
    public static boolean flagBi;
    public static boolean cacheFlushed;
    public static int bonusCount;
    public static boolean flagBl;
    public static boolean allowW;
    public static int lastLevel;
    public static boolean dropK;
    public static int checkpoint;
    public static boolean flagBt;
    public static int lastSaveSlot;
    public static boolean reservedFlag;
    public static Vector recentItems;
    public static boolean adsShown;
    public static String languageCode;
    public static int cameraMode;
    public static String lastUrl;
    public static boolean flagBM;
    public static boolean cheatDetected;
    public static int altFontIndex;
    public static int boldFontIndex;
    public static int gemCount;
    public static int largeFontIndex;
    public static int bronzeCount;
    public static int activeIndex;
    public static String avatarUrl;
    public static int languageIndex;
    public static String bannerUrl;
    public static int languageCount;
    public static String iconUrl;
    public static boolean flagCH;
    public static int bestStreak;
    public static int extraCount;
    public static boolean flagDs;
    public static int delay2;
    public static boolean flag1;
    public static int inventorySize;
    public static int featureMask;
    public static boolean flagDH;
    public static boolean flagDL;
    public static boolean flagDO;
    public static boolean flagDP;
    public static int cacheDuration;
    public static int headerHeight;
    public static int footerHeight;
    public static boolean confirmExit;
    public static String homeLabel;
    public static boolean flagDR;
    public static String idLabel;
    public static boolean adsEnabled3;
    public static boolean chatEnabled;
    public static String backupUrl;
    public static boolean flagDU;
    public static String fallbackUrl;
    public static int turnCount;
    public static int tokenLimit;
    public static boolean flagEb;
    public static int retryLimit;
    public static boolean flagEc;
    public static boolean flagEd;
    public static boolean flagEe;
    public static boolean flagEf;
    public static int actionCount;
    public static int codeAh;
    public static int codeAi;
    public static int codeAj;
    public static int baseLineOffset;
    public static int ascentOffset;
    public static int slotCount;
    public static int cacheAge;
    public static int backoffSteps;
    public static int cellH;
    public static boolean flagEj;
    public static int animSpeed;
    public static boolean flagEk;
    public static boolean flagEl;
    public static boolean flagEm;
    public static boolean flagEn;
    public static int hasXFlag;
    public static String cloudUrl;
    public static String redirectAr;
    public static boolean flagEr;
    public static String helpUrl;
    public static String profileName;
    public static boolean antialias;

    /**
     * Writes the "d" record. Any exception, including one from replaceRecords, is swallowed, and
     * the caller gets no signal beyond flagBi staying set.
     */
    public static void writeDataRecord() {
        ByteArrayOutputStream bytes = null;
        DataOutputStream output = null;
        try {
            bytes = new ByteArrayOutputStream();
            output = new DataOutputStream(bytes);
            output.writeByte(100);
            output.writeBoolean(flagBg);
            output.writeBoolean(allowW);
            // Constant false and zero values in this record (also at 223 to 225, 231, 239, 243,
            // 262, 263, 271 to 273, 284 and 314) only hold positions. Removing any of them shifts
            // every later field for whatever reads the "d" record.
            output.writeBoolean(false);
            output.writeInt(difficulty);
            output.writeBoolean(false);
            output.writeBoolean(false);
            output.writeBoolean(false);
            output.writeBoolean(AppCanvas.savedOption);
            output.writeBoolean(flag1);
            output.writeInt(delay2);
            output.writeBoolean(fullScreen);
            output.writeInt(lastLevel);
            output.writeBoolean(false);
            output.writeInt(checkpoint);
            output.writeBoolean(dropK);
            output.writeBoolean(cacheFlushed);
            // writeUTF throws NullPointerException on null, which would abandon the whole record,
            // so nullable strings go through nullToEmpty first. writeUTF also throws if the
            // encoded string is longer than 65535 bytes, which loses the record the same way.
            output.writeUTF(TextUtils.nullToEmpty(playerName));
            output.writeBoolean(active2);
            output.writeBoolean(flagBl);
            output.writeInt(bonusCount);
            output.writeInt(0);
            output.writeInt(accelY);
            output.writeInt(bestCombo);
            output.writeBoolean(compressOn);
            output.writeInt(0);
            output.writeBoolean(animations);
            output.writeInt(cropX);
            output.writeInt(cropY);
            output.writeBoolean(flagBM);
            // The flag is stored as an int, 1 for true and 2 for false, so a reader must map those
            // values back and not treat the field as a boolean.
            output.writeInt(firstLaunch ? 1 : 2);
            output.writeInt(connectMode);
            output.writeBoolean(flagAZ);
            output.writeBoolean(dropKeyPressed);
            output.writeInt(connectTimeout);
            output.writeInt(maxScore);
            output.writeBoolean(flagDL);
            output.writeBoolean(adsShown);
            output.writeInt(cropWidth);
            output.writeInt(headerHeight);
            output.writeInt(footerHeight);
            output.writeInt(turnCount);
            output.writeBoolean(flagCH);
            output.writeInt(bestStreak);
            output.writeInt(0);
            output.writeUTF("");
            output.writeInt(activeIndex);
            output.writeUTF(TextUtils.nullToEmpty(avatarUrl));
            output.writeBoolean(active);
            output.writeBoolean(flagEb);
            output.writeInt(baseLineOffset);
            output.writeInt(ascentOffset);
            output.writeInt(cacheAge);
            output.writeLong(0L);
            output.writeLong(0L);
            output.writeBoolean(false);
            output.writeInt(slotCount);
            output.writeBoolean(flagEj);
            output.writeBoolean(flagEk);
            output.writeInt(extraCount);
            output.writeInt(actionCount);
            output.writeBoolean(flagEl);
            output.writeInt(languageIndex);
            output.writeUTF(TextUtils.nullToEmpty(bannerUrl));
            output.writeBoolean(flagEm);
            output.writeBoolean(flagEn);
            output.writeInt(0);
            output.writeInt(keyLayout);
            output.writeBoolean(flagBa);
            output.writeInt(languageCount);
            output.writeUTF(TextUtils.nullToEmpty(iconUrl));
            output.writeBoolean(downloadDone);
            output.writeBoolean(flagBb);
            output.writeInt(bonusPoints);
            // Only the combination of the two flags is stored, so reading this record back cannot
            // restore cheatDetected and checked separately.
            output.writeBoolean(cheatDetected && checked);
            output.writeBoolean(active3);
            output.writeInt(gemCount);
            output.writeInt(largeFontIndex);
            output.writeInt(bronzeCount);
            output.writeBoolean(allowAd);
            output.writeBoolean(adsRemoved);
            output.writeBoolean(allowAf);
            output.writeBoolean(hasLegacyData);
            output.writeBoolean(flagDs);
            output.writeInt(codeAh);
            output.writeInt(codeAi);
            output.writeInt(codeAj);
            output.writeBoolean(flagAW);
            output.writeBoolean(allowAl);
            output.writeBoolean(flagAX);
            output.writeUTF(TextUtils.nullToEmpty(cloudUrl));
            output.writeBoolean(flagEr);
            output.writeUTF(TextUtils.nullToEmpty(helpUrl));
            output.writeInt(actionMode);
            output.writeUTF(TextUtils.nullToEmpty(redirectAr));
            output.writeBoolean(hasAs);
            output.writeBoolean(false);
            output.writeInt(hitCount);
            output.writeInt(accelX);
            output.writeInt(backoffSteps);
            output.writeInt(cellH);
            output.writeBoolean(antialias);
            output.writeInt(animSpeed);
            output.writeBoolean(flagBd);
            output.writeInt(bonusLives);
            output.writeBoolean(flagBe);
            final byte[] payload = bytes.toByteArray();
            // The dirty flag is cleared only when replaceRecords reports success. After a failed
            // or thrown save it stays set.
            if (replaceRecords("d", payload, null, false)) {
                flagBi = false;
            }
        } catch (Exception ignored) {
            // Persistence is best-effort.
        }
        // These closes sit after the catch so they also run when an exception was swallowed.
        closeQuietly(bytes);
        closeQuietly(output);
    }

    /**
     * Reads the "t" record. It returns true only when the tag matches and every field was read.
     */
    public static boolean readStateRecord() {
        ByteArrayInputStream bytes = null;
        DataInputStream input = null;
        try {
            // A missing or empty record list makes the next line throw, and the catch turns that
            // into false.
            final Vector records = readAllRecords("t");
            final byte[] payload = (byte[]) records.firstElement();
            bytes = new ByteArrayInputStream(payload);
            input = new DataInputStream(bytes);
            // A wrong tag returns before any field is assigned, so this failure leaves every
            // setting as it was.
            if (input.readUnsignedByte() != 116) {
                return false;
            }
            // Fields are assigned as soon as they are read. If the record is cut short, an
            // EOFException lands in the catch after some fields have already changed, so a false
            // result does not mean the state was left untouched.
            flagAs = input.readBoolean();
            flagAu = input.readBoolean();
            flagAC = input.readBoolean();
            maxWidth = input.readInt();
            maxHeight = input.readInt();
            flagAv = input.readBoolean();
            flagAw = input.readBoolean();
            flagAx = input.readBoolean();
            flagAy = input.readBoolean();
            flagAz = input.readBoolean();
            flagAB = input.readBoolean();
            flagEu = input.readBoolean();
            // The ';' passed here must be the same separator that writeStateRecord passes to
            // joinWithSemicolon, or the list will not split back into the same entries.
            skinNames = TextUtils.splitByChar(input.readUTF(), 0, ';');
            colorMode = input.readInt();
            bestTime = input.readInt();
            startOffset = input.readInt();
            flagEv = input.readBoolean();
            flagAA = input.readBoolean();
            flagAI = input.readBoolean();
            flagAt = input.readBoolean();
            flagAP = input.readBoolean();
            flagAQ = input.readBoolean();
            flagAS = input.readBoolean();
            flagAR = input.readBoolean();
            flagAM = input.readBoolean();
            flagAK = input.readBoolean();
            flagAL = input.readBoolean();
            flagDO = input.readBoolean();
            // These discarded booleans (here and at 379 and 388) match the constant false, false
            // and true that writeStateRecord writes. They must still be read to keep the following
            // fields aligned.
            input.readBoolean();
            inventorySize = input.readInt();
            flagAJ = input.readBoolean();
            flagAN = input.readBoolean();
            tokenLimit = input.readInt();
            input.readBoolean();
            retryLimit = input.readInt();
            flagEd = input.readBoolean();
            altFontIndex = input.readInt();
            flagEe = input.readBoolean();
            featureMask = input.readInt();
            flagDP = input.readBoolean();
            boldFontIndex = input.readInt();
            fontSize = input.readInt();
            input.readBoolean();
            flagEf = input.readBoolean();
            hasXFlag = input.readInt();
            coinTotal = input.readInt();
            flagAO = input.readBoolean();
            profileName = input.readUTF();
            cameraMode = input.readInt();
            lastUrl = input.readUTF();
            // These two longs take eight bytes each and are read into other classes, so those
            // statics change even when this method later returns false.
            TextEditor.keyRepeatDelay = input.readLong();
            VirtualKeyboard.holdDelay = input.readLong();
            borderWidth = input.readInt();
            flagEc = input.readBoolean();
            return true;
        } catch (Exception ignored) {
            return false;
        } finally {
            closeQuietly(bytes);
            closeQuietly(input);
        }
    }

    /**
     * Writes the "t" record. The field order here must match readStateRecord exactly. The tag byte
     * stays the same when the layout changes, so a record in an older layout would still pass the
     * tag check and then be read as misaligned values. New fields are safest appended at the end
     * of both methods.
     */
    public static void writeStateRecord() {
        ByteArrayOutputStream bytes = null;
        DataOutputStream output = null;
        try {
            bytes = new ByteArrayOutputStream();
            output = new DataOutputStream(bytes);
            output.writeByte(116);
            output.writeBoolean(flagAs);
            output.writeBoolean(flagAu);
            output.writeBoolean(flagAC);
            output.writeInt(maxWidth);
            output.writeInt(maxHeight);
            output.writeBoolean(flagAv);
            output.writeBoolean(flagAw);
            output.writeBoolean(flagAx);
            output.writeBoolean(flagAy);
            output.writeBoolean(flagAz);
            output.writeBoolean(flagAB);
            output.writeBoolean(flagEu);
            output.writeUTF(TextUtils.joinWithSemicolon(skinNames, ';'));
            output.writeInt(colorMode);
            output.writeInt(bestTime);
            output.writeInt(startOffset);
            output.writeBoolean(flagEv);
            output.writeBoolean(flagAA);
            output.writeBoolean(flagAI);
            output.writeBoolean(flagAt);
            output.writeBoolean(flagAP);
            output.writeBoolean(flagAQ);
            output.writeBoolean(flagAS);
            output.writeBoolean(flagAR);
            output.writeBoolean(flagAM);
            output.writeBoolean(flagAK);
            output.writeBoolean(flagAL);
            output.writeBoolean(flagDO);
            // These constant values (also at 449 and 458) fill the slots that readStateRecord
            // reads and discards. They must stay in place for alignment.
            output.writeBoolean(false);
            output.writeInt(inventorySize);
            output.writeBoolean(flagAJ);
            output.writeBoolean(flagAN);
            output.writeInt(tokenLimit);
            output.writeBoolean(false);
            output.writeInt(retryLimit);
            output.writeBoolean(flagEd);
            output.writeInt(altFontIndex);
            output.writeBoolean(flagEe);
            output.writeInt(featureMask);
            output.writeBoolean(flagDP);
            output.writeInt(boldFontIndex);
            output.writeInt(fontSize);
            output.writeBoolean(true);
            output.writeBoolean(flagEf);
            output.writeInt(hasXFlag);
            output.writeInt(coinTotal);
            output.writeBoolean(flagAO);
            output.writeUTF(TextUtils.nullToEmpty(profileName));
            output.writeInt(cameraMode);
            output.writeUTF(TextUtils.nullToEmpty(lastUrl));
            output.writeLong(TextEditor.keyRepeatDelay);
            output.writeLong(VirtualKeyboard.holdDelay);
            output.writeInt(borderWidth);
            output.writeBoolean(flagEc);
            final byte[] payload = bytes.toByteArray();
            // As in writeDataRecord, flagDH is cleared only when the record was actually replaced.
            if (replaceRecords("t", payload, null, false)) {
                flagDH = false;
            }
        } catch (Exception ignored) {
            // State persistence is best-effort.
        }
        closeQuietly(bytes);
        closeQuietly(output);
    }

    /**
     * Reads the "m" record, which fills fields of both this class and JobQueue. A read that fails
     * partway leaves the fields read so far updated in both classes, and returns false.
     */
    public static boolean readMetaRecord() {
        ByteArrayInputStream bytes = null;
        DataInputStream input = null;
        try {
            final Vector records = readAllRecords("m");
            final byte[] payload = (byte[]) records.firstElement();
            bytes = new ByteArrayInputStream(payload);
            input = new DataInputStream(bytes);
            // readUnsignedByte returns 0 to 255, so the tag can be compared directly without sign
            // handling.
            if (input.readUnsignedByte() != 109) {
                return false;
            }
            flagAF = input.readBoolean();
            adsEnabled = input.readBoolean();
            autoSave = input.readBoolean();
            // keys must already hold at least two elements. If it does not, the exception is
            // caught and the method returns false after the first three flags have been assigned.
            keys[0] = input.readUTF();
            keys[1] = input.readUTF();
            dataUrl = input.readUTF();
            currentTitle = input.readUTF();
            exportReady = input.readBoolean();
            lastLevel2 = input.readInt();
            backupValid = input.readBoolean();
            fontSize2 = input.readInt();
            scoreSaved = input.readBoolean();
            JobQueue.pendingIndex = input.readInt();
            JobQueue.notifyOnDone = input.readBoolean();
            JobQueue.notifyDelay = input.readInt();
            JobQueue.notifyMode = input.readInt();
            JobQueue.rangeDefault = TextUtils.nullToEmpty(input.readUTF());
            JobQueue.rangeAlt = TextUtils.nullToEmpty(input.readUTF());
            JobQueue.hexTableA = TextUtils.nullToEmpty(input.readUTF());
            JobQueue.hexTableB = TextUtils.nullToEmpty(input.readUTF());
            JobQueue.lastUrl = TextUtils.nullToEmpty(input.readUTF());
            JobQueue.lastTitle = TextUtils.nullToEmpty(input.readUTF());
            JobQueue.retryCount2 = input.readInt();
            // readByte is signed. If the stored byte is 200, for example, it reads back as -56.
            JobQueue.maxActive = input.readByte();
            autoStart = input.readBoolean();
            headerVisible = input.readBoolean();
            isLocked = input.readBoolean();
            busy = input.readBoolean();
            JobQueue.lastCheck = input.readLong();
            autoRefresh2 = input.readBoolean();
            JobQueue.hasScheduled = input.readBoolean();
            // This int and the boolean at 543 are read only to skip past their slots in the
            // record.
            input.readInt();
            dirty2 = input.readBoolean();
            lastHealth = input.readInt();
            cheatsOn = input.readBoolean();
            byteLimit = input.readInt();
            languageCode = TextUtils.nullToEmpty(input.readUTF());
            allowRetries = input.readBoolean();
            recentItems = readStringList(input);
            emptyRecordList = readStringList(input);
            confirmExit = input.readBoolean();
            homeLabel = TextUtils.nullToEmpty(input.readUTF());
            bufferSize3 = input.readInt();
            compressEnabled = input.readBoolean();
            flagBt = input.readBoolean();
            lastSaveSlot = input.readInt();
            firstRun = input.readBoolean();
            bufferEnabled = input.readBoolean();
            currentProxyHost = TextUtils.nullToEmpty(input.readUTF());
            maxImageWidth = input.readInt();
            bombCount = input.readInt();
            input.readBoolean();
            cacheSize = input.readInt();
            ammoCount = input.readInt();
            enemyCount = input.readInt();
            effectsOn = input.readBoolean();
            flagAn = input.readBoolean();
            adsEnabled2 = input.readBoolean();
            flagAp = input.readBoolean();
            // Unlike menuEntries below, blockedList gets no replacement when readStringArrays
            // returns null.
            blockedList = readStringArrays(input);
            announced = input.readBoolean();
            cacheLimit = input.readInt();
            cacheDuration = input.readInt();
            flagDR = input.readBoolean();
            idLabel = TextUtils.nullToEmpty(input.readUTF());
            hasO = input.readBoolean();
            homeUrl = TextUtils.nullToEmpty(input.readUTF());
            bandwidth = input.readInt();
            dataChanged = input.readBoolean();
            hasLowerI = input.readBoolean();
            gprsMode = input.readBoolean();
            debugMode2 = input.readBoolean();
            chatEnabled = input.readBoolean();
            backupUrl = TextUtils.nullToEmpty(input.readUTF());
            flagDU = input.readBoolean();
            fallbackUrl = TextUtils.nullToEmpty(input.readUTF());
            adsEnabled3 = input.readBoolean();
            exportFlag = input.readBoolean();
            JobQueue.flags2 = input.readInt();
            menuEntries = readStringArrays(input);
            // A null from readStringArrays is replaced with an empty Vector, so menuEntries is not
            // left null after a successful read.
            if (menuEntries == null) {
                menuEntries = new Vector();
            }
            compressed = input.readBoolean();
            return true;
        } catch (Exception ignored) {
            return false;
        } finally {
            closeQuietly(bytes);
            closeQuietly(input);
        }
    }

}
