package com.valtaza.comehere.activity;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.valtaza.comehere.R;
import com.valtaza.comehere.app.App;
import com.valtaza.comehere.bean.User;
import com.valtaza.comehere.db.DBApi;
import com.valtaza.comehere.image.ImageManager;

import java.util.Hashtable;

/**
 * Shows the current user's card: avatar, nick, region, sex, and a QR code built from the user
 * name.
 */
public class MyCardActivity extends BaseActivity implements View.OnClickListener{
	private TextView titleText;
	private Button backBtn;
	private ImageView myQRCode;
	private ImageView avatar;
	private ImageView sex;
	private TextView nick;
	private TextView address;
	private DBApi db;
	private User user;
	private String info;
	private static final int QR_SIZE = 400;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_myqrccard);
		// initData must come before initViews and createQRCode, since both read user and info.
		initData();
		initViews();
		createQRCode();
	}
	private void initViews(){
		titleText=(TextView) findViewById(R.id.titleText);
		titleText.setText("我的名片");
		backBtn=(Button)findViewById(R.id.backBtn);
		backBtn.setOnClickListener(this);
		myQRCode=(ImageView)findViewById(R.id.myQRCode);
		avatar=(ImageView)findViewById(R.id.avatar);
		sex=(ImageView)findViewById(R.id.sex);
		nick=(TextView)findViewById(R.id.nick);
		address=(TextView)findViewById(R.id.address);
		//加载头像
		ImageManager.getInstance().loadUserAvatar(user.getAvatar(), avatar);
		nick.setText(user.getNick());
		String province=user.getProvince();
		String city=user.getCity();
		// Shows only the province when it equals the city; if either one is null, shows nothing.
		if(province!=null && city!=null){
			if(province.equals(city)){
				address.setText(province);
			}else{
				address.setText(province+"  "+city);
			}
		}else{
			address.setText("");
		}
		
		// A sex value of 0 shows the female icon; any other value shows the male icon.
		sex.setBackgroundResource(user.getSex()==0 ?
				R.drawable.set_gender_female_icon
				:
					R.drawable.set_gender_male_icon);
	}
	private void initData() {
		db=getDB();
		// Assumes the current user is stored locally; a null user would throw here.
		user=db.getUser(App.getUid());
		info=user.getUname();
	}
	private void createQRCode(){
        // With an empty name no code is drawn and the image view keeps its default.
        if (info == null || "".equals(info)) {
            return;
        }
        Bitmap bitmap;
        try {
            Hashtable<EncodeHintType, Object> qrParam = new Hashtable<EncodeHintType, Object>();
            // 容错级别
            qrParam.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.H);
            // 字符设置
            qrParam.put(EncodeHintType.CHARACTER_SET, "utf-8");
            // 生成二维码矩阵信息
            BitMatrix matrix = new MultiFormatWriter().encode(info, BarcodeFormat.QR_CODE,
                    QR_SIZE, QR_SIZE, qrParam);
            // Uses the matrix size rather than QR_SIZE, since the writer may return a different
            // size.
            int width = matrix.getWidth();
            int height = matrix.getHeight();
 
            // 定义数组长度为矩阵高度*矩阵宽度，用于记录矩阵中像素信息
            int[] pixels = new int[width * height];
 
            for(int y = 0; y < height; y++) {
                for(int x = 0; x < width; x++) {
                    if (matrix.get(x, y)) {
                        // 记录黑块信息
                        pixels[y * width + x] = Color.BLACK;
                    }else{
                    	pixels[y * width + x] = Color.WHITE;
                    }
                }
            }
            // One pixel per matrix cell: row y starts at y*width, so cell (3,2) in a 400-wide
            // matrix is index 803.
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
            myQRCode.setImageBitmap(bitmap);
        }catch (Exception e) {
            e.printStackTrace();
        }
	}

	@Override
	public void onClick(View v) {
		if(v==backBtn){
			finish();
		}
	}
	
	  /**
	   * Draws map2 centred on map1 in place and returns map1. Centring assumes map1 is QR_SIZE
	   * square: a 100 px logo gets left = top = (400-100)/2 = 150.
	   */
	  private Bitmap combineBitmaps(Bitmap map1 ,Bitmap map2) {  
          //获取图片的宽高  
          int width2 = map2.getWidth();  
          int height2 = map2.getHeight();  
    
          // 将logo居中放在二维码上
          int left = (QR_SIZE - width2) / 2;  
  
          int top = (QR_SIZE - height2) / 2; 
          int right = left + width2;  
          int bottom = top + height2;  
          Rect rect1 = new Rect(left,top ,right , bottom);  
    
          // The source rect uses the same offsets as the destination, so the logo's area is read
          // from map2 at that offset.
          Rect rect2 = new Rect(left, top, right, bottom);  
          Canvas canvas = new Canvas(map1);  
          canvas.drawBitmap(map2, rect1, rect2,null);  
          canvas.save(Canvas.ALL_SAVE_FLAG);  
          canvas.restore();  
          return map1;  
      } 
}
