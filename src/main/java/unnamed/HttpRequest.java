package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.HttpConnection;
import javax.microedition.rms.RecordStoreException;

public class HttpRequest {

    public static final HttpRequest open(ServerConnector client) throws IOException {
        // Always builds a POST request. Holding the client lock makes copying baseUrl, taking the
        // id and opening the connection one step for threads sharing the client.
        HttpRequest req = new HttpRequest(client);

        synchronized (client) {
            req.baseUrl = client.baseUrl;
            // requestId holds the id from nextId. It is passed to the writer and used as the key
            // when saving the password.
            req.requestId = client.nextId();
            req.openConnection();
        }

        return req;
    }

    public ServerConnector owner;
    public HttpConnection connection;
    public OutputStream outputStream;
    public InputStream inputStream;
    public String baseUrl;
    public int responseCode;
    public int requestId;
    public int errorCode;

    // Reads and parses the HTTP response body
    private ApiResponseParser reader;

    public HttpRequest(ServerConnector client) {
        owner = client;
    }

    // Close all streams/connection, ignoring errors
    public final void release() {
        // Each close has its own try so one failure does not leave the others open. A field is
        // nulled only when its close succeeds.
        try {
            if (inputStream != null) {
                inputStream.close();
                inputStream = null;
            }
        } catch (IOException e) {
        }

        try {
            if (outputStream != null) {
                outputStream.close();
                outputStream = null;
            }
        } catch (IOException e) {
        }

        try {
            if (connection != null) {
                connection.close();
                connection = null;
            }
        } catch (IOException e) {
        }
    }

    // Creates a writer bound to the open output stream
    public final RequestWriter getWriter() throws IOException {
        return new RequestWriter(outputStream, "UTF-8", requestId);
    }

    // Flush output, check response code and content-type, read if 200
    public final boolean hasParser() throws IOException {
        // Reset so that a failed flush or getResponseCode leaves 0, which shouldRetry treats as
        // a non-200 failure.
        responseCode = 0;

        try {
            flush();
            responseCode = connection.getResponseCode();
            // A 200 response without an XML content type is downgraded to 0 and handled as a
            // failure.
            if (responseCode == 200 && checkContentType() != 0) {
                responseCode = 0;
            }
        } catch (IOException e) {
        }

        // Only readResponse can throw out of hasParser. Earlier IOExceptions are swallowed.
        if (responseCode == 200) {
            readResponse();
            return true;
        }

        return false;
    }

    // Creates a parser bound to the input stream
    public final ApiResponseParser getParser() throws ProtocolException, IOException {
        // Needs the inputStream from readResponse, so call it only after hasParser returned true.
        // shouldRetry reads this reader whenever the response code is 200.
        reader = new ApiResponseParser(inputStream, ServerConnector.responseEncoding);
        return reader;
    }

    // Interpret the response code/content to decide retry/fail/success
    public final boolean shouldRetry() {
        if (responseCode != 200) {
            // Error classes are multiples of 65536: 1 = HTTP, 2 = result 2, 3 = retry limit or
            // result 4, 4, 5, 6 and 8 = status groups.
            errorCode = ServerConnector.combineIds(65536, responseCode);
            return owner.selectServer(baseUrl, responseCode);
        }

        int resultCode = reader.resultCode;
        // Returns true only on the -210/-211 and -208 paths, or when selectServer says so. Every
        // other path returns false.
        if (resultCode == 2) {
            errorCode = 131072;
            return false;
        } else if (resultCode == 3) {
            errorCode = 65536;
            return owner.selectServer(baseUrl, 0);
        } else if (resultCode == 1) {
            int statusCode = reader.statusCode;
            switch (statusCode) {
                case -402:
                case -401:
                case -206:
                case -201:
                case -5:
                    errorCode = ServerConnector.combineIds(262144, statusCode);
                    return false;
                case -211:
                case -210:
                    // Retry up to 25 times
                    if (++owner.retryCount > 25) {
                        errorCode = ServerConnector.combineIds(196608, 2);
                        return false;
                    }
                    return true;
                case -208:
                    try {
                        // A failed save is ignored and the request still returns true.
                        UserDataStore.getInstance().savePassword(requestId, reader.authToken);
                    } catch (RecordStoreException e) {
                    }
                    return true;
                case -207:
                case -202:
                    errorCode = ServerConnector.combineIds(327680, statusCode);
                    return false;
                default:
                    // Range -311..-301 gets its own error class
                    if (statusCode >= -311 && statusCode <= -301) {
                        errorCode = ServerConnector.combineIds(393216, statusCode);
                    } else {
                        errorCode = ServerConnector.combineIds(524288, statusCode);
                    }
                    return false;
            }
        } else if (resultCode == 4) {
            errorCode = ServerConnector.combineIds(196608, reader.refreshRequired);
            return false;
        } else {
            // Any result code other than 1 to 4 counts as success: errorCode 0, and the server is
            // promoted.
            errorCode = 0;
            owner.promoteServer(baseUrl);
            return false;
        }
    }

    // Open a POST connection to the XML endpoint and its output stream
    public void openConnection() throws IOException {
        String url = new StringBuffer().append(baseUrl).append("/xmlfile").toString();
        connection = owner.openUrl(url);
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Content-Type", "text/xml; charset=\"UTF-8\"");
        // Method and headers are set before the output stream is opened or written.
        owner.prepareConnection(connection, true);
        outputStream = connection.openOutputStream();
    }

    public void flush() throws IOException {
        outputStream.flush();
    }

    // Returns 0 if the response is XML, -1 otherwise
    public int checkContentType() {
        String type;
        // startsWith accepts parameters such as "text/xml; charset=UTF-8". A null type counts as
        // not XML.
        if ((type = connection.getType()) != null && type.startsWith("text/xml")) {
            return 0;
        }
        return -1;
    }

    public void readResponse() throws IOException {
        inputStream = owner.openInputStream(connection);
    }
}
