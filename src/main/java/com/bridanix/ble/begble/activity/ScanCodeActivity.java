/*
 * Scans a QR code with the camera through ScanManager, or from a picked gallery image, and
 * compares the decoded text with a value derived from the paired device's address. On a match it
 * records in shared preferences that the device is registered, then moves on to
 * DaliAddressingActivity. On a mismatch it shows a dialog whose button restarts scanning.
 * ScanManager takes this activity as its listener and follows onResume and onPause; results come
 * back through scanResult or scanError.
 */
package com.bridanix.ble.begble.activity;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bridanix.ble.begble.R;
import com.bridanix.ble.begble.repository.DataSet;
import com.bridanix.ble.begble.utils.ScanCodeConstants;
import com.bridanix.ble.begble.utils.SharedUtil;
import com.bridanix.ble.begble.views.MostDialog;
import com.bridanix.ble.begble.views.zxing.ScanListener;
import com.bridanix.ble.begble.views.zxing.ScanManager;
import com.bridanix.ble.begble.views.zxing.decode.Utils;
import com.google.zxing.Result;

import java.util.Scanner;

public class ScanCodeActivity extends Activity implements ScanListener, View.OnClickListener
{
	static final String TAG = "ScanCodeActivity";
  	ScanManager scanManager;
    SurfaceView scanPreview = null;
    View scanContainer;
    View scanCropView;
    ImageView scanLine;  
    TextView scan_hint;
    ImageView scan_image;
    MostDialog mostDialog;
    TextView qrcode_ic_back;
    TextView iv_light;
    TextView title;
    /**
     * Request code for the gallery picker; onActivityResult acts only on this code.
     */
    final int PHOTOREQUESTCODE=1111;
    /**
     * Read from the ScanMode extra, with the all-mode constant as default; QR-only mode changes
     * the title and clears the hint in initView, and the value is passed to ScanManager.
     */
    private int scanMode;

    @Override
    public void onCreate(Bundle icicle)
    {
        super.onCreate(icicle);
        Window window = getWindow();
        // Keeps the screen on while this activity is in front.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_scan_code);
        scan_image = (ImageView) this.findViewById(R.id.scan_image);
        scan_hint = (TextView) this.findViewById(R.id.scan_hint);
        title = (TextView) this.findViewById(R.id.common_title_TV_center);
        
        scanMode = getIntent().getIntExtra("ScanMode", ScanCodeConstants.REQUEST_SCAN_MODE_ALL_MODE);
        
        initView();
    }
    
    void initView() 
    {
    	if(scanMode == ScanCodeConstants.REQUEST_SCAN_MODE_QRCODE_MODE){
    		title.setText(DataSet.Translate("LNG_SCAN_QR_HINT"));
    		scan_hint.setText("");
    	}
    	
        scanPreview = (SurfaceView) this.findViewById(R.id.capture_preview);
        scanContainer = this.findViewById(R.id.capture_container);
        scanCropView = this.findViewById(R.id.capture_crop_view);
        scanLine = (ImageView) this.findViewById(R.id.capture_scan_line);
        
        qrcode_ic_back = (TextView) this.findViewById(R.id.qrcode_ic_back);
        qrcode_ic_back.setOnClickListener(this);
        iv_light = (TextView) this.findViewById(R.id.iv_light);
        iv_light.setOnClickListener(this);

        // Built last because it needs the preview, container, crop and scan-line views found
        // above.
        scanManager = new ScanManager(this, scanPreview, scanContainer, scanCropView, scanLine, scanMode, this);
    }
    
    @Override
    public void onResume()
    {
        super.onResume();
        // Hides the decoded image from the previous scan each time scanning resumes.
        scanManager.onResume();
        scan_image.setVisibility(View.GONE);
    }
    
    @Override
    public void onPause()
    {
        super.onPause();
        scanManager.onPause();
    }
    
    /**
     * When scanning has stopped, the bundle's compressed barcode bitmap is decoded and a mutable
     * ARGB_8888 copy is shown; with no bitmap, the view gets null. The image view is made visible
     * either way before the text is checked.
     */
    @Override
    public void scanResult(Result rawResult, Bundle bundle)
    {
        if(!scanManager.isScanning()) //如果当前不是在scan状态
        {
            scan_image.setVisibility(View.VISIBLE);

            byte[] compressedBitmap = bundle.getByteArray("barcode_bitmap");
            Bitmap barcodeBitmap = null;

            if (compressedBitmap != null)
            {
                barcodeBitmap = BitmapFactory.decodeByteArray(compressedBitmap, 0, compressedBitmap.length, null);
                barcodeBitmap = barcodeBitmap.copy(Bitmap.Config.ARGB_8888, true);

            }

            scan_image.setImageBitmap(barcodeBitmap);
        }

            scan_image.setVisibility(View.VISIBLE);

        if (checkQR(rawResult.getText())) {
            // 记录当前设备已经扫码注册过
            SharedUtil.setPreferStr(SharedUtil.getPreferStr("com.bridanix.ble.begble.PAIRED_DEVICE_ADDRESS") + "_register", "true");
            // The flag's key is the paired address plus "_register"; finishing removes the scanner
            // from the back stack.
            Intent intent = new Intent(ScanCodeActivity.this, DaliAddressingActivity.class);
            startActivity(intent);
            finish();
        } else {

            //如果扫码和选择的设备的mac地址不匹配提示用户

            mostDialog = new MostDialog(ScanCodeActivity.this);
            final View alertView = LayoutInflater.from(ScanCodeActivity.this).inflate(R.layout.activity_device_change, null);
            mostDialog.setView(alertView);
            mostDialog.show();

            final TextView mTextview = (TextView) alertView.findViewById(R.id.warn_text);
            final TextView ok = (TextView) alertView.findViewById(R.id.btn_know);
            mTextview.setText(DataSet.Translate("LNG_SCAN_QR_ERROR"));

            // The button goes to onClick, which dismisses the dialog and restarts scanning.
            ok.setOnClickListener(this);

        }
    }
    /**
     * Builds the expected text from the stored address, which needs six colon-separated octets. It
     * takes the first whitespace-separated token and shifts each of the first three octets left
     * one bit, dropping the top bit. It shifts each of the last three right one bit and rejoins
     * them in uppercase with colons. For "A1:B2:C3:D4:E5:F6" the expected text is
     * 42:64:86:6A:72:7B, and the scan must match it exactly.
     */
    public boolean checkQR(String s){

        String address = SharedUtil.getPreferStr("com.bridanix.ble.begble.PAIRED_DEVICE_ADDRESS");
        address = new Scanner(address).next();
        String[] array = address.split(":");
        String[] shifted = new String[6];

        // 前三个字节左移一位
        for (int i = 0; i < 3; i++) {

            byte[] b = hexStringToBytesShiftedLeft(array[i]);
            shifted[i] = bytesToHexString(b);

        }
        // 后三个字节右移一位
        for (int i = 3; i < 6; i++) {

            byte[] b = hexStringToBytesShiftedRight(array[i]);
            shifted[i] = bytesToHexString(b);
        }

            String expected =shifted[0]+":"+shifted[1]+":"+shifted[2]+":"+shifted[3]+":"+shifted[4]+":"+shifted[5];

        if(s.equals(expected)) {
            return true;

        }
        return false;
    }

    /**
     * Restarts the scanner and hides the last decoded image; it runs after the mismatch dialog
     * closes.
     */
    void startScan()
    {
        scanManager.reScan();
        scan_image.setVisibility(View.GONE);
    }
    
    @Override
    public void scanError(Exception e) 
    {
    	// Shows any error's message; a message starting with "camera" also hides the preview
    	// surface.
    	Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
          
    	if(e.getMessage()!=null && e.getMessage().startsWith("camera"))
    	{
    		scanPreview.setVisibility(View.INVISIBLE);
    	}
    }
    
    /**
     * Opens the system image picker; the chosen image comes back in onActivityResult under the
     * given request code.
     */
    public void showPictures(int requestCode) 
    {
        Intent innerIntent = new Intent(Intent.ACTION_PICK);
        innerIntent.setType("image/*");
        startActivityForResult(innerIntent, requestCode);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
      super.onActivityResult(requestCode, resultCode, data);
      if (resultCode == Activity.RESULT_OK) 
      {
    	  switch (requestCode) 
    	  {
    	  case PHOTOREQUESTCODE:
    		  // Turns the picked content URI into a file path through the media DATA column,
    		  // falling back to Utils.getPath when that column is null, then hands the path to the
    		  // scanner.
    		  String[] proj = { MediaStore.Images.Media.DATA };
    		  Cursor cursor = getContentResolver().query(data.getData(), proj, null, null, null);
    		  if (cursor.moveToFirst()) 
    		  {
    			  int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                  String imgPath = cursor.getString(columnIndex);
                  if (imgPath == null) 
                  {
                      Uri mUri = data.getData();
                      imgPath = Utils.getPath(getApplicationContext(), mUri);
                  }

                  scanManager.scanningImage(imgPath);
              }
              cursor.close();
              break;
          }
      }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.btn_know:
                mostDialog.dismiss();
                startScan();
                break;
            case R.id.iv_light:
                scanManager.switchLight();
                break;
            case R.id.qrcode_ic_back:
                finish();
                break;
        }
    }

    /**
     * Parses each pair of hex digits to 0–255, shifts it one bit left and keeps the low eight
     * bits; for "C3", 195 << 1 = 390 becomes 0x86. An odd trailing digit is ignored.
     */
    public static byte[] hexStringToBytesShiftedLeft(String hex) {
        int len = (hex.length() / 2);
        byte[] result = new byte[len];
        char[] achar = hex.toCharArray();
        for (int i = 0; i < len; i++) {
            int pos = i * 2;
            // For two valid uppercase hex digits, value is in the range 0 to 255.
            int value = (toByte(achar[pos]) << 4 | toByte(achar[pos + 1]));
            result[i] = (byte)(value<<1);
        }
        return result;
    }
    /**
     * Same parsing, but shifted one bit right, so the top bit becomes 0; for "E5", 229 >> 1 = 114,
     * which is 0x72.
     */
    public static byte[] hexStringToBytesShiftedRight(String hex) {
        int len = (hex.length() / 2);
        byte[] result = new byte[len];
        char[] achar = hex.toCharArray();
        for (int i = 0; i < len; i++) {
            int pos = i * 2;
            int value = (toByte(achar[pos]) << 4 | toByte(achar[pos + 1]));
            result[i] = (byte)(value>>1);
        }
        return result;
    }
    /**
     * Returns the digit's index in the uppercase hex digits, 0–15 for 0–9 and A–F.
     */
    private static byte toByte(char c)
    {
        return (byte) "0123456789ABCDEF".indexOf(c);
    }
    /**
     * Masks each byte to 0–255 so that a negative byte such as 0x86 prints as "86", and pads
     * single digits with a zero, so 0x0A prints as "0A".
     */
    public static final String bytesToHexString(byte[] bArray) {
        StringBuffer sb = new StringBuffer(bArray.length);
        String sTemp;
        for (int i = 0; i < bArray.length; i++) {
            sTemp = Integer.toHexString(0xFF & bArray[i]);
            if (sTemp.length() < 2)
                sb.append(0);
            sb.append(sTemp.toUpperCase());
        }
        return sb.toString();
    }


}
