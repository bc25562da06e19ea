/*
 * Shows a full-screen dialog with a captcha image and a text field, and hands the typed answer
 * back through OnSubmitListener. Before showing it, the caller sets the context, the Base64 image
 * in content, the hash, the isRc flag and mListener. onCreateDialog decodes the image and wires
 * the button. On a click, the typed text, the stored hash and the flag go to the listener
 * unchanged, and the dialog closes.
 */
package india.license.vehicle.koppara.com;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

public class CustomAlert extends DialogFragment{
    private String content="message";
    private String captchaValue;
    private String bitmapHash;
    private boolean isRc;
    /**
     * getContext below returns this field rather than the attached activity, so it stays null
     * until setContext is called.
     */
    private Context context;
    /**
     * Must be set before showing: onCreate closes the fragment when it is null, and the click
     * handler calls it with no check.
     */
    public OnSubmitListener mListener;

    @Override
    public Context getContext() {
        return context;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getCaptchaValue() {
        return captchaValue;
    }

    public void setCaptchaValue(String captchaValue) {
        this.captchaValue = captchaValue;
    }

    public String getBitmapHash() {
        return this.bitmapHash;
    }

    public void setBitmapHash(String bitmapHash){
        this.bitmapHash=bitmapHash;
    }

    public boolean getIsRc() {return this.isRc;}

    public void setIsRc(boolean isRc) {this.isRc = isRc;}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The system re-creates this fragment, after a rotation for one, without the context,
        // image, hash and listener set before show, so that copy is closed and not built; the
        // user submits again for a new captcha.
        if (mListener == null) {
            setShowsDialog(false);
            dismiss();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The dialog is built on the stored context, so setContext has to come before show.
        final Dialog dialog = new Dialog(context);
        // Android accepts requestFeature only before content is added, so this has to precede
        // setContentView.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        dialog.setContentView(R.layout.popup_layout);
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.WRAP_CONTENT);
        dialog.show();

        // content holds the Base64-encoded captcha image
        ImageView image = (ImageView) dialog.findViewById(R.id.imageView3);
        byte[] imageAsBytes = Base64.decode(this.content, Base64.DEFAULT);
        // decodeByteArray returns null when the bytes are not an image, which leaves the view
        // empty; a malformed Base64 string already throws in decode.
        Bitmap bitmap = BitmapFactory.decodeByteArray(imageAsBytes, 0, imageAsBytes.length);
        image.setImageBitmap(bitmap);

        Button btn = (Button) dialog.findViewById(R.id.navBtn);
        View.OnClickListener listener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                EditText captchaEdit=(EditText) dialog.findViewById(R.id.editText4);
                captchaValue= captchaEdit.getText().toString();
                mListener.setOnAlert(captchaValue,bitmapHash,isRc);
                dismiss();
            }

        };
        btn.setOnClickListener(listener);
        return dialog;
    }
}
