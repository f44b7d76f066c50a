// Stand-in for PlayHaven's SDK: its full-screen content is a plain screen with a close button,
// whose press returns the placement tag, the dismiss type and an empty "data" Bundle.
package com.playhaven.android.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.playhaven.android.Placement;

public class FullScreen extends Activity
{
	public static Intent createIntent(Context context, Placement placement)
	{
		return new Intent(context, FullScreen.class).putExtra("placementTag", placement.getPlacementTag());
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		final String tag = getIntent().getStringExtra("placementTag");
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		TextView title = new TextView(this);
		title.setText(tag);
		layout.addView(title);
		Button close = new Button(this);
		close.setText("Close");
		close.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View view)
			{
				setResult(RESULT_OK, new Intent().putExtra("placementTag", tag).putExtra("dismissType", PlayHavenView.DismissType.Close).putExtra("data", new Bundle()));
				finish();
			}
		});
		layout.addView(close);
		setContentView(layout);
	}
}
