package com.dorlatec.gcs.mbs.mpay.lib;

import android.nfc.cardemulation.HostApduService;
import android.os.Bundle;

import java.util.Arrays;

/**
 * Card-emulation service that answers each reader command with a fixed reply chosen by matching
 * bytes. Replies end in 90 00, and any command that is not recognised gets 6F 00. The service
 * keeps no state between commands.
 */
public class PaymentService extends HostApduService {
    private static final String TAG = "PaymentService";
    
    /**
     * Bare two-byte status word with no data field, sent for every command that matches none of
     * the patterns below.
     */
    private static final byte[] ISO7816_UNKNOWN_ERROR_RESPONSE = new byte[] {
        0x6F, 0x00,
    };

    /**
     * The match is exact over the whole array, including the trailing Le byte, so a reader that
     * sends no Le or a different Le gets the unknown-command reply. Lc 0x0E is 14, the length of
     * the name.
     */
    private static final byte[] PPSE_APDU_SELECT = new byte[] {
            0x00, // CLA Class
            (byte) 0xA4, // INS Instruction
            0x04, // P1 Parameter 1
            0x00, // P2 Parameter 2
            0x0E, // Lc field
            0x32, 0x50, 0x41, 0x59, 0x2E, 0x53, 0x59, 0x53, 0x2E, 0x44, 0x44, 0x46, 0x30, 0x31, // "2PAY.SYS.DDF01"
            0x00, // Le field
    };

    /**
     * The nested lengths must add up. The 84 entry is 2+14=16 bytes and the A5 entry is 2+17=19
     * bytes, so 16+19=35=0x23. Inside A5, BF0C with its length byte plus 14 gives 17=0x11. Inside
     * that, the 61 entry is 2+12=14=0x0E, and 12 is 9 bytes for 4F plus 3 for 87. Changing any
     * inner value means fixing every enclosing length.
     */
    private static final byte[] PPSE_APDU_SELECT_RESP = new byte[] {
            0x6F, // FCI Template
            0x23, // FCI length
            (byte) 0x84, //identifier
            0x0e,
            '2', 'P', 'A', 'Y', '.', 'S', 'Y', 'S', '.', 'D', 'D', 'F', '0', '1',
            (byte) 0xa5, // FCI Proprietary Template
            0x11,
            (byte) 0xBF, 0x0C, // File Control Information (FCI) Issuer Discretionary Data
            0x0E,
            0x61, 0x0C,
            0x4F, 0x07, (byte) 0xA0, 0x00, 0x00, 0x00, 0x03, 0x10, 0x10,
            (byte) 0x87, 0x01, 0x01,
            (byte) 0x90, 0x00 // (byte) SW1, (byte) SW2
    };

    private static final byte[] PPSE_APDU_SELECT_RESP_VISA = new byte[] {
            0x6F, // FCI Template
            0x23, // FCI length
            (byte) 0x84, //identifier
            0x0e,
            '2', 'P', 'A', 'Y', '.', 'S', 'Y', 'S', '.', 'D', 'D', 'F', '0', '1',
            (byte) 0xa5, // FCI Proprietary Template
            0x11,
            (byte) 0xBF, 0x0C, // File Control Information (FCI) Issuer Discretionary Data
            0x0E,
            0x61, 0x0C,
            0x4F, 0x07, (byte) 0xA0, 0x00, 0x00, 0x00, 0x03, 0x10, 0x10,
            (byte) 0x87, 0x01, 0x01,
            (byte) 0x90, 0x00 // (byte) SW1, (byte) SW2
    };

    private static final byte[] PPSE_APDU_SELECT_RESP_MASTER = new byte[] {
            0x6F, // FCI Template
            0x23, // FCI length
            (byte) 0x84, //identifier
            0x0e,
            '2', 'P', 'A', 'Y', '.', 'S', 'Y', 'S', '.', 'D', 'D', 'F', '0', '1',
            (byte) 0xa5, // FCI Proprietary Template
            0x11,
            (byte) 0xBF, 0x0C, // File Control Information (FCI) Issuer Discretionary Data
            0x0E,
            0x61, 0x0C,
            0x4F, 0x07, (byte) 0xA0, 0x00, 0x00, 0x00, 0x04, 0x10, 0x10,
            (byte) 0x87, 0x01, 0x01,
            (byte) 0x90, 0x00 // (byte) SW1, (byte) SW2
    };
    
    private static final byte[] VISA_MSD_SELECT = new byte[] {
        0x00, // CLA Class
        (byte) 0xA4, // INS Instruction
        0x04, // P1 Parameter 1
        0x00, // P2 Parameter 2
        0x07, // Lc field
        (byte) 0xA0, 0x00, 0x00, 0x00, 0x03, 0x10, 0x10,
        0x00, // Le field
    };

    private static final byte[] MASTER_MSD_SELECT = new byte[] {
            0x00, // CLA Class
            (byte) 0xA4, // INS Instruction
            0x04, // P1 Parameter 1
            0x00, // P2 Parameter 2
            0x07, // Lc field
            (byte) 0xA0, 0x00, 0x00, 0x00, 0x04, 0x10, 0x10,
            0x00, // Le field
    };
    
    /**
     * Length 0x1E=30 is the 84 entry (2+7=9) plus the A5 entry (2+19=21). Inside A5, the 50 entry
     * is 2+11=13 and the 9F38 entry is 3+3=6, which gives 0x13=19. The 9F38 list asks for one
     * 2-byte item. That is why a GPO command carries 83 02 followed by two bytes.
     */
    private static final byte[] VISA_MSD_SELECT_RESPONSE = new byte[] {
        0x6f, // FCI Template
        0x1e, // FCI length
        (byte) 0x84,
        0x07,
        (byte) 0xa0, 0x00, 0x00, 0x00, 0x03, 0x10, 0x10,
        (byte) 0xa5,    // PROPRIETARY DATA
        0x13,
        0x50, 0x0b, 0x56, 0x49, 0x53, 0x41, 0x20, 0x43,
        0x52, 0x45, 0x44, 0x49, 0x54, (byte) 0x9f, 0x38,
        0x03,
        (byte) 0x9f, 0x66, 0x02,  
        (byte) 0x90, 0x00  
    };

    private static final byte[] MASTER_MSD_SELECT_RESPONSE = new byte[] {
            0x6f, // FCI Template
            0x1e, // FCI length
            (byte) 0x84,
            0x07,
            (byte) 0xa0, 0x00, 0x00, 0x00, 0x04, 0x10, 0x10,
            (byte) 0xa5,    // PROPRIETARY DATA
            0x13,
            0x50, 0x0b, 0x4d, 0x41, 0x53, 0x54, 0x45, 0x52,
            0x20, 0x43, 0x41, 0x52, 0x44, (byte) 0x9f, 0x38,
            0x03,
            (byte) 0x9f, 0x66, 0x02,
            (byte) 0x90, 0x00
    };

    /**
     * Only the first four bytes are ever compared, so the data part here documents a typical
     * command and does not restrict what is accepted.
     */
    private static final byte[] GPO_COMMAND = new byte[] {
            (byte) 0x80, 
            (byte) 0xA8, 
            0x00, 
            0x00, 
            0x04,
            (byte) 0x83, 0x02, (byte) 0x80, 0x00, 
            0x00, 
    };
    
    private static final byte[] GPO_COMMAND_RESPONSE = new byte[] {
        (byte) 0x80,
        0x06,
        0x00, (byte) 0x80,
        0x08, 0x01, 0x01, 0x00,
        
        (byte) 0x90, 0x00
    };

    /**
     * Compared exactly. P2 0x0C is (1 << 3) | 4, which reads record 1 of short file 1. That is the
     * single record named by the 08 01 01 00 entry in the GPO response.
     */
    private static final byte[] READ_REC_COMMAND = new byte[] {
        0x00,   // CLA
        (byte) 0xB2,    // INS
        0x01,
        0x0c,
        0x00,
    };

    /**
     * Only the header bytes CLA, INS, P1 and P2 decide, so any data the reader puts after them is
     * accepted. The length test comes first so that a command shorter than five bytes cannot index
     * past its end. A bare four-byte header does not count as GPO.
     */
    private boolean isGpoCommand(byte[] commandApdu) {
        if(commandApdu.length > 4 &&
                (commandApdu[0] == GPO_COMMAND[0] && commandApdu[1] == GPO_COMMAND[1] &&
                commandApdu[2] == GPO_COMMAND[2] && commandApdu[3] == GPO_COMMAND[3])) {
            return true;
        }

        return false;
    }

    /**
     * The returned array goes straight back to the reader as the response APDU. The exact matches
     * are tried first. Any command with the GPO header gets the same GPO reply whatever data it
     * carries.
     */
    @Override
    public byte[] processCommandApdu(byte[] commandApdu, Bundle extras) {
        byte[] response_data;

        /* Decide response based on the command sent from the reader. */
        if (Arrays.equals(PPSE_APDU_SELECT, commandApdu)) {
            response_data = PPSE_APDU_SELECT_RESP;
        } else if(Arrays.equals(VISA_MSD_SELECT, commandApdu)) {
            response_data = VISA_MSD_SELECT_RESPONSE;
        } else if(Arrays.equals(MASTER_MSD_SELECT, commandApdu)) {
            response_data = MASTER_MSD_SELECT_RESPONSE;
        } else if(isGpoCommand(commandApdu)) {
            response_data = GPO_COMMAND_RESPONSE;
        } else if(Arrays.equals(READ_REC_COMMAND, commandApdu)) {
            // This is the only reply built per call. All the others are constant arrays.
            response_data = AccountStorage.configureReadRecResponse();
        }else {
            response_data = ISO7816_UNKNOWN_ERROR_RESPONSE;
        }

        return response_data;
    }

    /**
     * There is no per-session state, so there is nothing to reset when the link drops.
     */
    @Override
    public void onDeactivated(int reason) {
    }
}
