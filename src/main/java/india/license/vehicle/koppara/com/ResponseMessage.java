package india.license.vehicle.koppara.com;

/**
 * Result of a backend query. Code 100 carries the text to show, and code 201 carries a Base64
 * captcha image with its hash.
 */
public class ResponseMessage {
    private String responseCode;
    private String responseMessage;
    /**
     * The tests pass this hash to the server to get the captcha's answer.
     */
    private String bitmapHash;

    public String getResponseCode() {
        return responseCode;
    }

    public void setResponseCode(String responseCode) {
        this.responseCode = responseCode;
    }

    public String getResponseMessage() {
        return responseMessage;
    }

    public void setResponseMessage(String responseMessage) {
        this.responseMessage = responseMessage;
    }

    public String getBitmapHash() {
        return bitmapHash;
    }

    public void setBitmapHash(String bitmapHash) {
        this.bitmapHash = bitmapHash;
    }
}
