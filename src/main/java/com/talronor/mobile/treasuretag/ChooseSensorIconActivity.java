/*
 * Lets the user pick an icon for one sensor, either one of twelve built-in names or a custom
 * picture taken with a camera app or chosen from a gallery, and returns the chosen name to the
 * caller as the CHOOSEN_PHOTO extra. The grid lists the built-in names, then the sensor's current
 * custom icon if it has one, then a last picker cell that opens a chooser. A chosen picture is
 * stored in the app's private files directory, shrunk and recompressed, placed in the custom slot,
 * and saved on the sensor. Only then does the activity finish with the sensor's custom icon name.
 * cameraFileName links the chooser launch to its result and survives activity recreation.
 */
package com.talronor.mobile.treasuretag;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;

import com.talronor.mobile.treasuretag.datamodel.Engine;
import com.talronor.mobile.treasuretag.datamodel.Sensor;
import com.talronor.mobile.treasuretag.datamodel.SensorIconsAdapter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ChooseSensorIconActivity extends Activity
{
	private SensorIconsAdapter adapter;
	private GridView sensorIconsGrid;
	private Sensor sensor;
	/**
	 * Filled by loadIconFileList and handed to the adapter; saveCameraIcon and saveGalleryIcon
	 * later change it through getIconsFileItems.
	 */
	List<String> standardIconsFiles;
	public static final String CHOOSEN_PHOTO = "choosePhoto";
	private final int CHOOSE_PHOTO = 100;
	private final String CHOOSER_TITLE = "Select Source";
	private final String CAMERA_FILE_NAME = "cameraFileName";
	/**
	 * Name of the empty placeholder file that openIconChooser creates for a camera app to write
	 * into; onActivityResult uses it again.
	 */
	private String cameraFileName;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_choose_sensor_icon);
		// Restored here because the activity can be recreated while the camera app runs, and the
		// placeholder name is needed when the result comes back.
		if(savedInstanceState != null)
			cameraFileName = savedInstanceState.getString(CAMERA_FILE_NAME);
		
		// The sensor is looked up by the "id" extra, with -1 when it is absent; every later step
		// reads or updates this sensor.
		long id = getIntent().getLongExtra("id", -1);
		this.sensor = Engine.getInstance().getSensorById(id);
		
		standardIconsFiles = new ArrayList<String>();
		loadIconFileList(standardIconsFiles);
		adapter = new SensorIconsAdapter(this, standardIconsFiles, Color.parseColor(this.sensor.getBackgroundColor()), sensor.getSensorIcon());
		sensorIconsGrid = (GridView) findViewById(R.id.sensorIconsGrid);
		sensorIconsGrid.setAdapter(adapter);
		
		sensorIconsGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() 
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
			{
				if(position == adapter.getCount() - 1)
				{  /* Last item in grid is always Camera/Gallery picker */
					openIconChooser();
				}
				else
				{
					String iconFileName = (String)((SensorIconsAdapter)sensorIconsGrid.getAdapter()).getItem(position);
					ChooseSensorIconActivity.this.finish(iconFileName);
				}
			}
		});
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putString(CAMERA_FILE_NAME, cameraFileName);
	}

	/**
	 * Overload that returns a selection to the caller: a built-in name such as "dog_normal" or a
	 * file name in the private files directory.
	 */
	private void finish(String selectedFileIcon)
	{
		Intent data = new Intent();
		data.putExtra(CHOOSEN_PHOTO, selectedFileIcon);
		setResult(RESULT_OK, data);
		finish();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		if(resultCode == Activity.RESULT_OK)
		{
			if(requestCode == CHOOSE_PHOTO)
			{
				saveNewIcon(data);
			}
		}
		else
		{
			// On cancel or failure the placeholder made for the camera is removed, so empty files
			// do not build up.
			if(requestCode == CHOOSE_PHOTO)
			{
				if(fileExists(cameraFileName))
					deleteFile(cameraFileName);
			}
		}
	}

	private void saveNewIcon(Intent data) 
	{
		if(isIconFromCamera(data))
		{
			saveCameraIcon(cameraFileName);
		}
		else
		{
			saveGalleryIcon(data);
		}
		
		// On success this is the new file name; when saveCameraIcon gives up it is the sensor's
		// previous custom icon, which may be null.
		finish(this.sensor.getCustomSensorIcon());
	}

	private boolean isIconFromCamera(Intent data) 
	{
		// Null data counts as a camera result, since a camera app that was given EXTRA_OUTPUT
		// usually returns no data; a gallery result carries data whose action is not
		// ACTION_IMAGE_CAPTURE.
		boolean isCameraCapture = true;
		if(data != null)
		{
			String action = data.getAction();
			if(action == null || !action.equals(MediaStore.ACTION_IMAGE_CAPTURE))
			{
				isCameraCapture = false;
			}
		}
		
		return isCameraCapture;
	}

	private void saveCameraIcon(String fileName) 
	{
		try
		{
			resizeIcon(fileName);
		}
		catch(Exception ex)
		{  /* The camera gave back no readable picture, so the tag keeps its icon */
			deleteFile(fileName);
			return;
		}
		
		String customIcon = this.sensor.getCustomSensorIcon();
		// With no previous custom icon the new one is appended. Otherwise it replaces the custom
		// slot, index getCount() - 2, just before the picker cell, and the old file is deleted
		// unless another sensor still uses it.
		if(customIcon == null)
		{
			((SensorIconsAdapter)sensorIconsGrid.getAdapter()).getIconsFileItems().add(fileName);
		}
		else
		{
			((SensorIconsAdapter)sensorIconsGrid.getAdapter()).getIconsFileItems().set(adapter.getCount() - 2, fileName);
			if(canDeleteIcon(sensor, customIcon))
				deleteOldCustomIcon(customIcon);
		}
		
		this.sensor.setCustomSensorIcon(fileName);
		((BaseAdapter)sensorIconsGrid.getAdapter()).notifyDataSetChanged();
	}

	private void resizeIcon(String fileName) throws IOException
	{
		// A limit of 102400 bytes for the stored JPEG.
		final int MAX_IMAGE_SIZE = 100 * 1024;  // 100 Kb
		
		File filePath = getFileStreamPath(fileName);
		Bitmap bmpPic = BitmapFactory.decodeFile(filePath.toString());
		if(bmpPic == null)
			throw new IOException("Not a picture: " + fileName);
	    
	    // Only pictures whose width and height are both at least 512 are downsampled; a 2000x300
	    // picture keeps its full size.
	    if( (bmpPic.getWidth() >= 512) && (bmpPic.getHeight() >= 512) )
	    {
	        BitmapFactory.Options options = new BitmapFactory.Options();
	        options.inSampleSize = 1;

	        // Each pass decodes the file again with sample size 2, 3, 4 and so on, until the
	        // decoded width or height falls below 512.
	        while (bmpPic.getWidth() >= 512 && bmpPic.getHeight() >= 512)
	        {
	             options.inSampleSize++;
	             bmpPic = BitmapFactory.decodeFile(filePath.toString(), options);
	        }
	    }
			
		// The first pass subtracts 5 before compressing, so tries run at quality 99, 94, 89 and on
		// until the JPEG is under MAX_IMAGE_SIZE.
		int compressQuality = 104;  // 0 - maximum compression, 100 - minimum compression
		int streamLength = MAX_IMAGE_SIZE;
		while(streamLength >= MAX_IMAGE_SIZE)
		{
			ByteArrayOutputStream bmpStream = new ByteArrayOutputStream();
			compressQuality -= 5;
			
			bmpPic.compress(Bitmap.CompressFormat.JPEG, compressQuality, bmpStream);
			byte[] bmpPicByteArray = bmpStream.toByteArray();
			streamLength = bmpPicByteArray.length;
		}
		
		// The source file is overwritten in place with the recompressed JPEG at the quality found
		// above.
		FileOutputStream bmpFile = openFileOutput(fileName, MODE_PRIVATE);
		try 
		{
	        if(!bmpPic.compress(Bitmap.CompressFormat.JPEG, compressQuality, bmpFile))
	        	throw new IOException("Cannot write " + fileName);
	        
	        bmpFile.flush();
		}
		finally
		{
			bmpFile.close();
		}
	}
	
	private void saveGalleryIcon(Intent data)
	{
		Uri selectedImageUri = data == null ? null : data.getData();
        if (selectedImageUri != null)
        {
			String pathFile = getPath(selectedImageUri);
			String fileName = this.getFileName(pathFile);
			// A file already stored under the same name is reused rather than copied again.
			if(!fileExists(fileName))
			{
				copyToInternalMemory(selectedImageUri, fileName);
			}
			
			try
			{
				resizeIcon(fileName);
				
				String customIcon = this.sensor.getCustomSensorIcon();
				// When the picked file is already the sensor's custom icon, the grid list stays as
				// it is.
				if(customIcon == null)
				{
					((SensorIconsAdapter)sensorIconsGrid.getAdapter()).getIconsFileItems().add(fileName);
				}
				else if(!customIcon.equals(fileName))
				{
					((SensorIconsAdapter)sensorIconsGrid.getAdapter()).getIconsFileItems().set(adapter.getCount() - 2, fileName);
					
					if(canDeleteIcon(sensor, customIcon))
						deleteOldCustomIcon(customIcon);
				}
				
				this.sensor.setCustomSensorIcon(fileName);
				((BaseAdapter)sensorIconsGrid.getAdapter()).notifyDataSetChanged();
			}
			catch(Exception ex)
			{  /* In case we have any exception, we will not include this icon into grid. It is basically non valid */
				// A partly copied or empty file from copyToInternalMemory fails to decode in
				// resizeIcon and is removed here.
				deleteFile(fileName);
			}
        }
        
        // A gallery pick leaves the camera placeholder unused, so it is removed.
        deleteFile(cameraFileName);
	}
	
	private boolean canDeleteIcon(Sensor sensor, String customIcon) 
	{
		for(Sensor sens : Engine.getInstance().sensors())
		{
			// Sensors are compared by reference so the sensor being edited is skipped; custom
			// icons are shared by file name, and a match on any other sensor keeps the file.
			if(sens == sensor) continue;
			
			if(sens.getCustomSensorIcon() != null && sens.getCustomSensorIcon().equals(customIcon))
				return false;
		}
		
		return true;
	}

	private void copyToInternalMemory(Uri iconUri, String fileName) 
	{
		InputStream is = null;
		OutputStream os = null;
		try 
		{
			is = getContentResolver().openInputStream(iconUri);
			os = openFileOutput(fileName, MODE_PRIVATE);
			
			byte[] buff = new byte[1024];
			int len;
			// read returns -1 at end of stream, which ends the loop.
			while((len = is.read(buff)) > 0)
			{
				os.write(buff, 0, len);
			}
		} 
		catch (FileNotFoundException e) 
		{
			// Failures are printed and swallowed, so the caller continues and relies on resizeIcon
			// to reject a missing or incomplete copy.
			e.printStackTrace();
		} 
		catch (IOException e) 
		{
			e.printStackTrace();
		}
		finally
		{
			if (is != null)
				try { is.close(); } catch(IOException ignore) {}
			if (os != null)
				try { os.close(); } catch(IOException ignore) {}
		}
	}

	private String getFileName(String pathFile) 
	{
		String[] pathElements = pathFile.split("/");
		
		return pathElements[pathElements.length - 1];
	}

	private boolean fileExists(String fileName) 
	{
		boolean exists = false;
		File dirFiles = getFilesDir();
		
		// Linear scan over the names in the app's private files directory.
		for(String strFile : dirFiles.list())
		{
			if(strFile.equals(fileName))
			{
				exists = true;
				break;
			}
		}
		
		return exists;
	}

	public String getPath(Uri uri)     // builds a file path from the URI string
	{
	    File myfile = new File(uri.toString());
	    
	    String filePath = myfile.getAbsolutePath();
	    return filePath;
	}
	
    protected void openIconChooser() 
    {
    	Uri fileIconUri = null;
    	
        try
        {
        	Date cDate = new Date();
        	// The name comes from the current time to the second, with a 12-hour hour field.
        	cameraFileName = (new SimpleDateFormat("yyyy_MM_dd_hh_mm_ss")).format(cDate);
        	// An empty file is created first because FileProvider needs an existing file to build
        	// the content URI that the camera app writes into.
        	FileOutputStream fos = openFileOutput(cameraFileName, Context.MODE_PRIVATE);
        	fos.close();
        	
        	File cameraFile = new File(this.getFilesDir() + File.separator + cameraFileName);
        	fileIconUri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", cameraFile);
        }
        catch(IOException ex)
        {
        	ex.printStackTrace();
        }
        
        List<Intent> cameraIntents = new ArrayList<Intent>();
        Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        final PackageManager packageManager = getPackageManager();
        List<ResolveInfo> listCam = packageManager.queryIntentActivities(captureIntent, 0); 
        
        for(ResolveInfo res : listCam) 
        {
            final String packageName = res.activityInfo.packageName;
            Intent intent = new Intent(captureIntent);
            intent.setComponent(new ComponentName(res.activityInfo.packageName, res.activityInfo.name));
            intent.setPackage(packageName);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, fileIconUri);
            // Each camera package gets write permission on the URI, since it writes into this
            // app's private directory.
            grantUriPermission(packageName, fileIconUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            cameraIntents.add(intent);
        }
      
        final Intent galleryIntent = new Intent();
        galleryIntent.setType("image/*");
        galleryIntent.setAction(Intent.ACTION_GET_CONTENT);
        final Intent chooserIntent = Intent.createChooser(galleryIntent,CHOOSER_TITLE);

        // The gallery intent is the chooser's main entry and the camera intents are added as extra
        // entries, so one dialog offers both sources.
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, cameraIntents.toArray(new Parcelable[0]));
        startActivityForResult(chooserIntent, CHOOSE_PHOTO);
    }
    
	private void loadIconFileList(List<String> iconsFiles)
	{
		iconsFiles.add("dog_normal");
		iconsFiles.add("car_normal");
		iconsFiles.add("bag_normal");
		iconsFiles.add("star_normal");
		iconsFiles.add("bicycle_normal");
		iconsFiles.add("briefcase_normal");
		iconsFiles.add("child_normal");
		iconsFiles.add("glasses_normal");
		iconsFiles.add("keys_normal");
		iconsFiles.add("pets_normal");
		iconsFiles.add("wallet_normal");
		iconsFiles.add("default_normal");
		
		// When present, the custom icon comes at index 12, right after the twelve built-in names.
		String customIcon = this.sensor.getCustomSensorIcon();
		if(customIcon != null)
		{  /* We already have custom icon chosen so it must be located in user folder */
			iconsFiles.add(customIcon);
		}  
	}
	
    private boolean deleteOldCustomIcon(String fileName) 
    {
        File dir = getFilesDir();
        File file = new File(dir, fileName);
        boolean wasDeleted = file.delete();

        return wasDeleted;
    }
}
