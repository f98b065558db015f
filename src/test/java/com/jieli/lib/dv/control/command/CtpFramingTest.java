package com.jieli.lib.dv.control.command;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.os.Message;

import androidx.collection.ArrayMap;

import com.jieli.lib.dv.control.json.bean.CmdInfo;

import io.qualetor.kycamera.Activities.KYCameraActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;

/** The Wi-Fi links' wire rules: CTP command frames and the KY camera's angle bytes. */
@RunWith(RobolectricTestRunner.class)
public class CtpFramingTest {
    private final AbstractDeviceSocket socket = new AbstractDeviceSocket() {
        @Override
        protected void disconnect() {
        }

        @Override
        protected void sendData(Message msg) {
        }

        @Override
        protected void destroy() {
        }

        @Override
        public void connect(String ip, int port) {
        }

        @Override
        public void sendCommand(CmdInfo info, com.jieli.lib.dv.control.connect.response.SendResponse response) {
        }

        @Override
        public void handleMessage(Message msg) {
        }
    };

    @Test
    public void aCommandWithoutOperationIsTopicOnly() {
        byte[] frame = socket.packageCtpData(new CmdInfo("ABC", null, null));
        assertArrayEquals(new byte[]{'C', 'T', 'P', ':', 3, 0, 'A', 'B', 'C', 0, 0, 0, 0}, frame);
    }

    @Test
    public void aCommandCarriesItsJsonWithLittleEndianLengths() throws Exception {
        ArrayMap<String, String> params = new ArrayMap<>();
        params.put("a", "1");
        CmdInfo info = new CmdInfo("OPEN_RT_STREAM", "PUT", params);
        byte[] frame = socket.packageCtpData(info);
        String json = "{\"op\":\"PUT\",\"param\":{\"a\":\"1\"}}";
        assertEquals(4 + 2 + 14 + 4 + json.length(), frame.length);
        assertEquals(14, frame[4]);
        assertEquals(json.length(), frame[20]);
        assertEquals(json, new String(frame, 24, json.length(), StandardCharsets.UTF_8));
        info.setErrorType(0);
        assertEquals("{\"errno\":0,\"op\":\"PUT\",\"param\":{\"a\":\"1\"}}",
                new String(socket.packageCtpData(info), 24, json.length() + 10, StandardCharsets.UTF_8));

        params.put("name", "a \"b\" \\c");
        byte[] quoted = socket.packageCtpData(new CmdInfo("SET", "PUT", params));
        assertEquals("a \"b\" \\c", new JSONObject(new String(quoted, 13, quoted.length - 13, StandardCharsets.UTF_8))
                .getJSONObject("param").getString("name"));
    }

    @Test
    public void kyAngleBytesGiveTheTurnFromTheYAxis() {
        byte[] angle = "-0010\0+0020".getBytes(StandardCharsets.US_ASCII);
        assertEquals("2D30303130002B30303230", KYCameraActivity.bytesToHex(angle));
        assertEquals(-26.565f, KYCameraActivity.getAngle(KYCameraActivity.bytesToHex(angle)), 0.001f);
        assertEquals(180f, KYCameraActivity.getAngle(KYCameraActivity.bytesToHex(
                "+0000\0-0005".getBytes(StandardCharsets.US_ASCII))), 0.001f);
        try {
            KYCameraActivity.getAngle("2D3030");
            throw new AssertionError("a short angle was read");
        } catch (NumberFormatException expected) {
            // fewer than 8 bytes carry no Y value
        }
    }
}
