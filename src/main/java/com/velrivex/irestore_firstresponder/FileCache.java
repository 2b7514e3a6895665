package com.velrivex.irestore_firstresponder;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.File;

public class FileCache {
    
    private File storageDirectory;
    
    public FileCache(Context context){
        //Find the directory to save cached images
    	storageDirectory = new File(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "FR");
        // mkdirs also returns false when the directory already exists, so this logs on every start
        // after the first.
        if (!storageDirectory.mkdirs()) {
			Log.i("SAFFFF", "Directory not created");

		}
        
    }
    
    public File getFile(String url){
        //Images are identified by the hash code of their url
        String filename=String.valueOf(url.hashCode());
        File f = new File(storageDirectory, filename);
        return f;
        
    }
    
    public void clear(){
        File[] files=storageDirectory.listFiles();
        // listFiles returns null when the directory is missing.
        if(files==null)
            return;
        for(File f:files) //noinspection ResultOfMethodCallIgnored
            f.delete();
    }



}
