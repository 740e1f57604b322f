package app.net.http;

public interface ResponseCallback  {
    /**
     * Called when the server answers with HTTP 200.
     * @param code response code
     */
    void onSuccess(int code, String response);

    /**
     * Called for any status other than 200; response is always empty.
     */
    void onFailure(int code, String response);

    /**
     * code is -1 when no status line was received.
     */
    void onError(int code, String cause);
}
