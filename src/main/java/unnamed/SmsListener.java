/*
 * Receives one SMS per run, and when its text starts with PREFIX parses the rest as a location
 * request, stores the result as a UserMessage in UserDataStore and notifies the screen controller
 * with the sender. A receive failure, a missing prefix, an unknown request letter, a malformed
 * number or a checksum mismatch each end in the same alert; a message that is not a TextMessage is
 * dropped without one. Each run blocks in receive until a message arrives.
 */
package unnamed;

import java.io.IOException;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public final class SmsListener implements Runnable {

    /** Starts every application message; SmsSender writes it too. */
    static final String PREFIX = "//WAYF";

    private MessageConnection connection;
    private IconLoader resources;
    private String sender;
    private String request;
    
    public SmsListener(
        MessageConnection connection, IconLoader resources) {
        this.connection = connection;
        this.resources = resources;
    }

    public final void run() {
        Message received = null;
        try {
            received = connection.receive();
        } catch (IOException ioe) {
            ScreenController screenController = Settings.getInstance().screenController;
            screenController.showAlert(
                resources.getString((short)74),
                resources.getString((short)389),
                4
            );
            return;
        }
        if (received instanceof TextMessage) {
            TextMessage textMessage = (TextMessage) received;
            sender = textMessage.getAddress();
            String payloadText = textMessage.getPayloadText();
            if (payloadText.startsWith(PREFIX)) {
                this.request = payloadText.substring(PREFIX.length());
                parseRequest();
            } else {
                showError();
            }
        }
    }

    private void parseRequest() {
        // Room for up to four coordinates plus the checksum that follows them.
        final int MAX_COORDS = 4;

        int requestType;
        int nCoords = 0;
        int nStrings = 0;
        int[] coords = new int[MAX_COORDS + 1];
        String[] strings;
        // The letter is matched case-insensitively; empty text after the prefix makes charAt(0)
        // throw StringIndexOutOfBoundsException.
        char requestLetter = request.toUpperCase().charAt(0);
        int index = 0;
        switch (requestLetter) {
            case 'F':
                index++;
                requestType = 1;
                nCoords = 2;
                nStrings = 6;
                break;

            case 'R':
                index++;
                requestType = 0;
                nCoords = 4;
                nStrings = 3;
                break;
               
            case 'D':
                // D skips its letter and one following character before the numbers.
                index += 2;
                requestType = 5;
                nCoords = 2;
                nStrings = 2;
                break;

            default:
                showError();
                return;
        }
        // Reads nCoords + 1 integers, each of which must end in a space, the last one being the
        // checksum; e.g. "F300 5 126 " yields 300, 5 and 126.
        for (int i = 0; i <= nCoords; i++) {
            int next = request.indexOf(' ', index);
            if (next == -1) {
                showError();
                return;
            }
            String coord = request.substring(index, next);
            try {
                coords[i] = Integer.parseInt(coord);
                index = next + 1;
            } catch (NumberFormatException nfe) {
                showError();
                return;
            }
        }
        int checksum = 0;
        int i;
        for (i = 0; i < nCoords; i++) {
            // The checksum is the XOR of each coordinate's low byte with 0x57, e.g. 300 and 5 give
            // 44 ^ 5 ^ 0x57 = 126.
            checksum ^= coords[i] & 0x00ff;
        }
        checksum ^= 0x57;
        if (checksum != coords[nCoords]) {
            showError();
            return;
        }

        // Each value is taken as radians times 10^8 and converted by radiansToBinaryAngle.
        for (i = 0; i < nCoords; i++) {
            coords[i] = UnitFormatter
                        .radiansToBinaryAngle(coords[i] / 1.0E+08);
        }
        strings = new String[nStrings];
        i = nStrings - 1;
        // Fields are split on '}' and stored from the last slot down, so strings[nStrings-1] holds
        // the first field; once no '}' is left, the slots above 0 become empty and slot 0 takes
        // the rest of the text, e.g. "a}b" with three slots gives strings[2]="a", strings[1]="",
        // strings[0]="b".
        while (i >= 0) {
            int next = request.indexOf('}', index);
            if (next == -1) {
                if (i != 0) {
                    strings[i] = "";
                    i--;
                    continue;
                } else {
                    next = request.length();
                }
            }
            strings[i] = request.substring(index, next);
            index = next + 1;
            i--;
        }
        sender = UnitFormatter.extractHost(sender);
        UserMessage message;
        switch (requestType) {
            default:
            case 0:
            case 5:
                message = new UserMessage(1,
                                                   sender,
                                                   coords[0], coords[1],
                                                   strings[1],
                                                   strings[0]
                                                   );
                break;

            case 1:
                // Passing the slots from 5 down to 0 restores the order the fields had in the
                // text.
                message = new UserMessage(5,
                                                 sender,
                                                 coords[0], coords[1],
                                                 strings[5], strings[4],
                                                 strings[3], strings[2],
                                                 strings[1], strings[0]);
                break;
        }
        UserDataStore userDataStore = UserDataStore.getInstance();

        userDataStore.addUserMessage(message);
        ScreenController screenController = Settings.getInstance().screenController;
        screenController.showErrorMessage(sender);
    }

    private void showError() {
        ScreenController screenController = Settings.getInstance().screenController;
        screenController.showAlert(
        resources.getString((short)74),
        resources.getString((short)389),
        4
        );
    }

}
