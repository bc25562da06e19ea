/*
 * Checks the Utility rules the lookups rest on: reading the gservices android_id, turning a
 * captcha reply into a code-201 ResponseMessage, and formatting a licence reply. gsfIdFor gives
 * the shadow content resolver a one-row cursor at the gservices URI, so getGsfAndroidId reads a
 * chosen value.
 */
package india.license.vehicle.koppara.com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboCursor;

/**
 * The rules that the lookups and the registration rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class UtilityTest {

    @Test
    public void gsfIdIsTheDecimalIdInHexAndNullForAnythingElse() {
        // a device without the gservices provider
        assertNull(Utility.getGsfAndroidId(RuntimeEnvironment.getApplication()));
        // The decimal 255 comes back as hex "ff", and a value that is not a decimal number gives
        // null.
        assertEquals("ff", gsfIdFor("255"));
        assertNull(gsfIdFor("android-id"));
    }

    @Test
    public void captchaReplyGivesCode201WithTheImageAndItsHash() throws Exception {
        // With registrationNo null the reply is a captcha reply: code 201, the Base64 image as the
        // message, and the hash kept separately.
        final ResponseMessage rc = Utility.makeRCResponse(
                "{\"registrationNo\": null, \"bitmap\": \"iVBOR\", \"bitmapHash\": \"ab12\"}");
        assertEquals("201", rc.getResponseCode());
        assertEquals("iVBOR", rc.getResponseMessage());
        assertEquals("ab12", rc.getBitmapHash());
        assertEquals("ab12", Utility.makeLicenseResponse(
                "{\"licenseNumber\": null, \"bitmap\": \"iVBOR\", \"bitmapHash\": \"ab12\"}").getBitmapHash());
    }

    @Test
    public void licenceLeavesOutEmptyBlocksAndStopsAtAMalformedCov() throws Exception {
        // Traced: status "12" shows as "In Active". The transport block has empty dates, so it is
        // left out, and the nontransport block is then titled plainly "Driving license Validity".
        // The empty hazardous and hill lines are dropped. The second COV entry lacks its fields,
        // so the list stops after the first entry and TR never appears.
        final ResponseMessage licence = Utility.makeLicenseResponse("{\"licenseNumber\": \"DL1\", "
                + "\"status\": \"12\", \"ownerName\": \"A\", \"dateofIssue\": \"D\", \"lastTransactedAt\": \"R\", "
                + "\"nonTransport\": {\"from\": \"F\", \"to\": \"T\"}, \"transport\": {\"from\": \"\", \"to\": \"\"}, "
                + "\"hazardousValidTill\": \"\", \"hillValidTill\": \"\", \"covDetails\": ["
                + "{\"covCategory\": \"NT\", \"classOfVehicle\": \"LMV\", \"covIssueDate\": \"D\"}, "
                + "{\"covCategory\": \"NT\"}, "
                + "{\"covCategory\": \"TR\", \"classOfVehicle\": \"HGMV\", \"covIssueDate\": \"E\"}]}");
        assertEquals("100", licence.getResponseCode());
        assertEquals("license Number: DL1\n\nStatus: In Active\nOwner Name: A\nDate of Issue: D\n"
                + "Last Transacted At: R\n\nDriving license Validity:\nFrom: F\nTo: T\n\n"
                + "COV Details:\nNT, LMV, D\n", licence.getResponseMessage());
    }

    private static String gsfIdFor(final String value) {
        final RoboCursor cursor = new RoboCursor();
        cursor.setColumnNames(Arrays.asList("key", "value"));
        // A single row keyed android_id, the key getGsfAndroidId reads.
        cursor.setResults(new Object[][]{{"android_id", value}});
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver())
                .setCursor(Uri.parse("content://com.google.android.gsf.gservices"), cursor);
        return Utility.getGsfAndroidId(RuntimeEnvironment.getApplication());
    }
}
