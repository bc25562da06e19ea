/*
 * Callback that receives a typed captcha answer with its image hash and flag.
 */
package india.license.vehicle.koppara.com;

public interface OnSubmitListener {
    void setOnAlert(String captchaValue,String bitmapHash,boolean isRc);
}
