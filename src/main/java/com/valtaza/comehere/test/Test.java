/*
 * Shows one button that builds a raw XMPP chat Message by hand and sends it through the app's XMPP
 * wrapper. The subject holds the string in bodyType and the body holds a LocationChatMsg's JSON.
 * The screen also handles an activity result with request code 100 by resolving the returned
 * content URI to a file path and logging it.
 */
package com.valtaza.comehere.test;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.valtaza.comehere.R;
import com.valtaza.comehere.activity.BaseActivity;
import com.valtaza.comehere.bean.chatmsg.LocationChatMsg;
import com.valtaza.comehere.util.UIHelper;
import com.valtaza.comehere.util.Utils;

import java.io.File;

import org.jivesoftware.smack.packet.Message;

public class Test extends BaseActivity
{
    private Button btn;
    private File toSendPic;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_start);

        initView();
    }

    private void initView()
    {
    	btn = (Button) this.findViewById(R.id.button1);
		btn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Sender and recipient are set directly on the packet, bypassing any ChatMsg
				// conversion.
				Message msg = new Message("13800000001@comehere",Message.Type.chat);
				msg.setFrom("13800000002@tmp.comehere");
				
				String bodyType = "9";
				msg.setSubject(bodyType);
				
				LocationChatMsg chatMsg = new LocationChatMsg();
				chatMsg.setLat(22.123131);
				chatMsg.setLng(113.1231231);
				// The body comes from getJsonBody of a LocationChatMsg that has only its latitude
				// and longitude set.
				String jsonBody = chatMsg.getJsonBody();
				msg.setBody(jsonBody);
				try
				{
					// A send failure is only printed, so the user gets no feedback.
					getXmpp().sendPacket(msg);
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		});
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled results are ignored, as are request codes other than 100.
        if(RESULT_OK == resultCode)
        {
	        switch (requestCode)
	        {
		        case 100:
		        	try
					{
						Log.d(TAG, "data=" + data);
						Uri uri = data.getData();
						// A null data intent or a null path throws a NullPointerException, and the
						// catch turns it into a read-failure toast.
						String path = Utils.getImagePathFromAlbum(this, uri);
						File originalPic = new File(path);
						// toSendPic is never set in this class, so it is logged as it stands (null).
						Log.d("image", "ori="+originalPic.getAbsolutePath()+"  com="+toSendPic);
						
						// The network check only warns; nothing is sent either way.
						if(!Utils.isNetOK(this))
							UIHelper.toast(this, "没有可用网络");
					}
					catch (Exception e)
					{
						e.printStackTrace();
						UIHelper.toast(this, "读取图片失败！");
					}
		            break;
	        }
        }
    }
}
