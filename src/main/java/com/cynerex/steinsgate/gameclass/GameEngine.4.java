package com.cynerex.steinsgate.gameclass;

import android.annotation.SuppressLint;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.HashMap;
import java.util.Vector;

import org.kd.base.KDDirector;
import org.kd.config.kdMacros;

@SuppressLint("ParserError")
public class GameEngine implements KDDirector.EngineProcessor
{
	public GameDatabase m_database = null;
	public GlobalMacro.BGMDATA m_sndBGM = new GlobalMacro.BGMDATA();
	public GlobalMacro.SEDATA[] m_sndEFF = new GlobalMacro.SEDATA[3];
	public RepeatableVideoView m_movPlayer;
	public int m_nBGMVolum;
	public int m_nEFFVolum;
	public int m_cacheNumber=0;
	
	public String extractSound(int nType, String soundName) throws IOException //sdt only
	{
		String packName = null;
		String strSound = soundName + ".sdt";
		String scenaroName = GlobalMacro.toStringAny(getValueForVariable(324));
		 if (scenaroName != null && scenaroName.startsWith("SG"))
		 {
		  // The scenario name needs at least four characters here; characters 2 and 3 are read as
		  // the chapter number, so a name of the form "SG05..." selects pack voice05.
		  int chapter = GlobalMacro.ObjectToInt(scenaroName.substring(2,4));
		  if(!checkVoicePak(chapter))
		  {
			  return null;
		  }
		 
		  packName = String.format("voice%02d", chapter);
		 }
		String soundFileName = soundName.toUpperCase() + ".m4a";
		soundFileName = soundFileName.trim();
		
		byte[] read4 = new byte[4];
		byte[] read8 = new byte[8];
		byte[] read16 = new byte[16];
		byte[] read32 = new byte[32];
		
		try
		{
			RandomAccessFile randomAccessFile = new RandomAccessFile(kdMacros.USER_PATH + packName +".pak", "r");
			randomAccessFile.readFully(read8, 0, 8);
			String fileMark = new String(read8).trim();
			if(!fileMark.equals("filemark"))
			{
				return null;
			}
			randomAccessFile.seek(56);
			randomAccessFile.read(read4);
			// Numbers in the pack header are stored as ASCII decimal text padded with blanks,
			// which is why each field is trimmed before parsing.
			int fileCount = GlobalMacro.ObjectToInt(new String(read4).trim());
			// every header entry is 64 bytes: name(32), offset(16), size(16)
			int headerSize = ((fileCount+1)<<6);
			int realNumber = 0;
			String voicePath = null;
			int fileSize = 0;
			int fileOff = headerSize;
			randomAccessFile.seek(1<<6);
			// start searching from the entry after the last hit
			for(int i=0; i<fileCount; i++)
			{
				// Wraps round the table, e.g. with 10 entries and m_cacheNumber 7 the search order
				// is 7, 8, 9, 0 … 6. Sequential voice lines then usually hit on the first read.
				realNumber = (m_cacheNumber+i)%fileCount;
				randomAccessFile.seek((realNumber+1)<<6);
				randomAccessFile.read(read32);
				if(new String(read32).trim().equals(soundFileName))
				{
					// After a hit on the last entry (9 of 10) the next search starts again at 0.
					m_cacheNumber = (realNumber+1)%fileCount;
					voicePath = soundFileName;
					randomAccessFile.seek(((realNumber+1)<<6)+32);
					randomAccessFile.read(read16);
					fileOff = GlobalMacro.ObjectToInt(new String(read16).trim());
					randomAccessFile.seek(((realNumber+1)<<6)+48);
					randomAccessFile.read(read16);
					fileSize = GlobalMacro.ObjectToInt(new String(read16).trim());
					break;
				}
			}
			if(voicePath != null)
			{
				String strPath = kdMacros.USER_PATH +"voices/";
				File temp = new File(strPath+strSound);
				// An earlier extraction is reused only when its length matches the pack entry. A
				// partly written file is extracted again.
				if(temp.exists() && temp.length()==fileSize)
				{
					randomAccessFile.close();
					return strPath+strSound;
				}
				
				FileOutputStream out = null;
				try
				{
					out = new FileOutputStream(temp);
				}
				catch (FileNotFoundException e1)
				{
					e1.printStackTrace();
				}
				DataOutputStream fos = new DataOutputStream(new BufferedOutputStream(out));
				int tempSize = fileSize;
				byte[] tempBuffer = null;
				long l = headerSize + fileOff;
				try
				{
					randomAccessFile.seek(l);
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
				if(tempSize < 1024)
				{
					tempBuffer = new byte[tempSize];
				}
				else
				{
					tempBuffer = new byte[1024];
				}
				while(tempSize > 0)
				{
					int readSize = randomAccessFile.read(tempBuffer);
					if(readSize == -1)
					{
						break;
					}
					fos.write(tempBuffer, 0, readSize);
					tempSize -= readSize;
					// Shrinking the buffer to the bytes still owed keeps the last read inside this
					// entry. For 2500 bytes the reads are 1024, 1024 and 452. An entry of size 0
					// writes an empty file.
					if(tempSize < 1024)
					{
						tempBuffer = new byte[tempSize];
					}
				}
				fos.close();
				out.close();
				
				randomAccessFile.close();
				return strPath+strSound;
			}
			//voicePath is null
		}
		catch (FileNotFoundException e)
		{
			e.printStackTrace();
		}
		kdMacros.KDLOG("SteinsGate",
         "음성실패2 " + soundName);
		return null;
	}

	void convertMovie(String strMovieName) throws IOException
	{
		try
		{
			//create folder
			if(m_movPlayer == null)
			{
				File temp = null;
				temp = new File(kdMacros.USER_PATH + "movies1" + "/");
				if(temp != null)
				{
					if(temp.exists())
					{
						File[] list = temp.listFiles();
						for(int i=0; i<list.length; i++)
						{
							list[i].delete();
						}
					}
					else
					{
						temp.mkdirs();
					}
				}
			}
			//执行转换过程
			InputStream fis = null;
			if(strMovieName.equals("op"))
			{
				fis = KDDirector.theApp.getAssets().open("movies/"+strMovieName+".mp4");
			}
			else 
			{
				fis = new FileInputStream(kdMacros.USER_PATH + "movies/" + 
					strMovieName + ".sdt");
			}
			DataInputStream dataIn = new DataInputStream(
					new BufferedInputStream(fis));
			FileOutputStream out = new FileOutputStream(
					kdMacros.USER_PATH + "movies1/" + strMovieName +".mp4");
			DataOutputStream fos = new DataOutputStream(new BufferedOutputStream(out));
			byte[] tempBuffer = new byte[1024];
			int numread;
			boolean bEncode = false;
			while((numread=dataIn.read(tempBuffer))>0)
			{
				if(strMovieName.equals("op"))
				{
					for(int k=0; k<100; k++)
					{
						tempBuffer[k] = tempBuffer[k];
					}
				}
				else if(!bEncode)
				{
					// only the first 100 bytes of the file are masked
					for(int k=0; k<100; k++)
					{
						tempBuffer[k] ^= 0x64;
					}
				}
				bEncode = true;
				fos.write(tempBuffer, 0, numread);
			}
			fos.close();
			out.close();
			dataIn.close();
			fis.close();
		}
		catch (FileNotFoundException e1)
		{
			e1.printStackTrace();
			kdMacros.KDLOGERROR("SteinsGate", 
					"movies:" + strMovieName + " read failed !!!");
			Log.e("SteineGate;China;No Movie", 
					"assetExists failed: " + strMovieName);
			// A movie that cannot be read ends the whole activity rather than skipping the scene.
			KDDirector.theApp.finish();
		}
		catch(IOException ex)
		{
			ex.printStackTrace();
			kdMacros.KDLOGERROR("SteinsGate", 
					"movies:" + strMovieName + " read failed !!!");
			Log.e("SteineGate;China;No Movie", 
					"assetExists failed: " + strMovieName);
			KDDirector.theApp.finish();
		}
	}
	
	/**
	 * Each call starts its own thread, so this returns before the player exists and always reports
	 * true.
	 */
	public boolean playBGM(String fileName, int lVolume)
	{
		runBGMCommand runCom = new runBGMCommand(fileName, lVolume);
		runCom.start();
		return true;
	}
	
	class runBGMCommand extends Thread
	{
		String fileName;
		int lVolume;
		
		public runBGMCommand(String fileName, int lVolume)
		{
			this.fileName = fileName;
			this.lVolume = lVolume;
		}
		
		@Override
		public void run()
		{
			playBGM2(fileName, lVolume);
		}
	}

	public boolean playBGM2(String fileName, int lVolume)
	{
		if(fileName == null || fileName.length()==0)
		{
			//going to stop
			if(m_sndBGM.pPlayer != null)
			{
				m_sndBGM.isValid = false;
				try
				{
					m_sndBGM.pPlayer.pause();
					m_sndBGM.pPlayer.stop();
				}
				catch (Exception e)
				{
					e.printStackTrace();
					Log.i("test", "Mediaplayer stop=" + e.getMessage());
				}
				m_sndBGM.pPlayer.release();
				m_sndBGM.pPlayer = null;
			}
			if(m_sndBGM.strSound != null)
			{
				m_sndBGM.strSound = null;
			}
			return false;
		}
			
		String strFileName = fileName.toLowerCase();
		String originalFileName = strFileName;
		// Names without an "nl" or "st" suffix get "nl", e.g. "BGM12" becomes "bgm12nl". If that
		// file is missing, the lookup below retries with the unsuffixed name.
		if (!strFileName.endsWith("nl") && !strFileName.endsWith("st"))
		{
			strFileName += "nl";
		}
		// A request for the track already playing leaves it running and does not restart it.
		if(m_sndBGM.pPlayer != null && m_sndBGM.strSound.equals(strFileName))
		{
			//the same sound
			return false;
		}
		
		//stop old bgm
		if(m_sndBGM.pPlayer != null)
		{
			m_sndBGM.isValid = false;
			try
			{
				m_sndBGM.pPlayer.stop();
			}
			catch (Exception e)
			{
				e.printStackTrace();
				Log.i("test", "Mediaplayer stop=" + e.getMessage());
			}
			m_sndBGM.pPlayer.release();
			m_sndBGM.pPlayer = null;
		}
		if(m_sndBGM.strSound != null)
		{
			m_sndBGM.strSound = null;
		}
		
		// Variable 2195 gets the suffixed name before loading. Variable 2194 gets the name as
		// requested, after loading.
		setOnlyVarValue(2195, strFileName);
		
		//read bgm file
		String path = kdMacros.USER_PATH
		        + "sounds/" + strFileName + ".sdt";
		File fileURL = new File(path);
		// Lookup order is extracted .sdt under USER_PATH, then the bundled .m4a asset, once with
		// the suffixed name and once with the original. If all four are missing, the app finishes.
		if (!fileURL.exists()) {
            if (GlobalMacro.assetExists(KDDirector.theApp,
                    "sounds/" + strFileName + ".m4a"))
            {
                path = "sounds/" + strFileName + ".m4a";
            } else {
                strFileName = originalFileName;
                path = kdMacros.USER_PATH
                        + "sounds/" + strFileName + ".sdt";
                fileURL = new File(path);
                if (!fileURL.exists()) {
                    if (GlobalMacro.assetExists(KDDirector.theApp,
                            "sounds/" + strFileName + ".m4a"))
                    {
                        path = "sounds/" + strFileName + ".m4a";
                    } else {
                        kdMacros.KDLOG("SteinsGate",
                                "배경음열기 실패 name:" + strFileName);
                        Log.e("SteineGate;China;No BGM", "assetExists failed: "
                                + strFileName);
                        KDDirector.theApp.finish();
                        return false;
                    }
                }
            }
        }
		//create a new MediaPlayer instance
		m_sndBGM.pPlayer = new MediaPlayer();
		//set audio type
		m_sndBGM.pPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		m_sndBGM.strSound = strFileName;
		// -1 means full channel volume. Values below -1 keep the previous track's channel volume.
		if(lVolume == -1)
		{
			m_sndBGM.nChannelVol = 100f;
		}
		else if(lVolume > -1)
		{
			m_sndBGM.nChannelVol = lVolume;
		}
		
		int fadeTime = GlobalMacro.ObjectToInt(getValueForVariable(1083));
		if (isSkipping() || fadeTime == 0)
        {
            // Both volumes are percentages, e.g. master 80 and channel 50 give 80*50/100/100 =
            // 0.4.
            float vol = (float) (m_nBGMVolum * m_sndBGM.nChannelVol / 100f / 100.0);
            m_sndBGM.pPlayer.setVolume(vol, vol);
        }
        else
        {
            //首次设置实际音量
            setOnlyVarValue(1083, 0);
            float targetVol = (float) (m_nBGMVolum * m_sndBGM.nChannelVol / 100f / 100.0);
            HashMap<String, Object> volumeFadeData = new HashMap<String, Object>();
            volumeFadeData.put("player", m_sndBGM.pPlayer);
            volumeFadeData.put("start", 0);
            volumeFadeData.put("target", targetVol);
            volumeFadeData.put("fadeTime", fadeTime);
            m_sndBGM.pPlayer.setVolume(0f, 0f);
            fadeVolumeCallBack fadecallback = new fadeVolumeCallBack(volumeFadeData);
            new Thread(fadecallback).start();
        }
		try 
		{	
			File fileURL1 = new File(path);
			if(fileURL1.exists())
			{
				FileInputStream fis = new FileInputStream(path);
				FileDescriptor fd = fis.getFD();
				m_sndBGM.pPlayer.setDataSource(fd);
			} 
			else
			{
				AssetFileDescriptor afd =  KDDirector.theApp.getAssets().openFd(path);
				m_sndBGM.pPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
			}
			m_sndBGM.pPlayer.prepare(); // might take long! (for buffering,
										// etc)
			m_sndBGM.pPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
				
				@Override
				public void onPrepared(MediaPlayer mp) {
					Log.i("test", "onPrepared");
				}
			});
			m_sndBGM.pPlayer.start();
			m_sndBGM.isValid = true;
			// restart the same track when it ends
			m_sndBGM.pPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					// stop() and reset() clear the data source, so the file has to be opened and
					// prepared again before the loop restarts.
					try {
						
						mp.stop();
						mp.reset();
						String path = kdMacros.USER_PATH
						        + "sounds/" + m_sndBGM.strSound + ".sdt";
						File fileURL = new File(path);
						if(fileURL.exists())
						{
							FileInputStream fis = new FileInputStream(path);
							FileDescriptor fd = fis.getFD();
							mp.setDataSource(fd);
						}
						else
						{
							AssetFileDescriptor afd = KDDirector.theApp.getAssets().openFd("sounds/" + m_sndBGM.strSound + ".m4a");
							mp.setDataSource(afd.getFileDescriptor(),afd.getStartOffset(), afd.getLength());
						}
						mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
						mp.prepare();
						mp.start();
					} 
					catch (Exception e) 
					{
						Log.i("test", "onCompletion IOException="
								+ e.getMessage());
						e.printStackTrace();
					}
				}
			});
			m_sndBGM.pPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {

				@Override
				public boolean onError(MediaPlayer mp, int what, int extra) {
					Log.i("test", "onError=" + what);
					mp.release();
					return false;
				}
			});
		}
		catch (Exception e1)
		{
			e1.printStackTrace();
		}
		strFileName = originalFileName;
		setOnlyVarValue(2194, strFileName);

		// These two tracks are recorded in the database under their "st" names.
		if (strFileName.equals("bgm54nl"))
		{
			strFileName = "bgm54st";
		}
		if (strFileName.equals("bgm50nl"))
		{
			strFileName = "bgm50st";
		}
		m_database.setBGMFlag(strFileName);

		int nTime = m_sndBGM.pPlayer.getDuration();

		//set timer for BGM
		setOnlyVarValue(2172, 0);
		// Variable 2171 holds the duration in whole seconds, e.g. 95000 ms gives 95. Variable 2172
		// is reset to 0.
		setOnlyVarValue(2171, nTime / 1000);
		
		return true;
	}
	
	// converts a sample count at 44100 Hz to milliseconds
	private int getMilliSecFromWave(int count)
	{
		// The long multiply avoids int overflow once count*1000 passes 2^31 (about 2.1 million
		// samples). For example, 88200 samples give 2000 ms.
		return (int)(count*1000L/44100);
	}
	
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public boolean playEFF(String pStrFileName, int lVolume, int nChannel, boolean bLoop)
	{
		// nChannel indexes m_sndEFF, so it must be 0 to 2, and the slot must already hold a
		// SEDATA. The old effect is stopped before the name is checked, so an empty name works as
		// a stop command.
		if(m_sndEFF[nChannel].pPlayer != null)
		{
			try
			{
				m_sndEFF[nChannel].pPlayer.stop();
			}
			catch (Exception e)
			{
				e.printStackTrace();
				Log.i("test", "Mediaplayer stop=" + e.getMessage());
			}
			m_sndEFF[nChannel].pPlayer.release();
			m_sndEFF[nChannel].pPlayer = null;
		}
		//if voice channel
		if(nChannel == 2)
		{//voice
			// Channel 2 is the voice channel; starting or stopping it clears variables 504 and
			// 505.
			setVarForKey(504, new Vector());
			setVarForKey(505, new Vector());
		}
		if(m_sndEFF[nChannel].strSound != null)
		{
			m_sndEFF[nChannel].strSound = null;
		}
				
		//load wave file
		String strFileName = pStrFileName == null ? null : pStrFileName.toLowerCase().trim();
		// While skipping, only looping effects are started. One-shot effects are dropped.
		if (strFileName == null || strFileName.length() == 0 || (isSkipping()&&!bLoop))
		{
			return false;
		}
		
		String path = kdMacros.USER_PATH
		        + "sounds/" + strFileName + ".sdt";
		File fileURL = new File(path);
		if (!fileURL.exists())
		{
            kdMacros.KDLOG("SteinsGate",
                    "효과음열기 실패 name:" + strFileName);
            Log.e("SteineGate;China;No SE", "assetExists failed: "
                    + strFileName);
            // A missing effect file ends the activity.
            KDDirector.theApp.finish();
            return false;
		}
		//create a new MediaPlayer instance
		m_sndEFF[nChannel].pPlayer = new MediaPlayer();
		
		try 
		{
			FileInputStream fis = new FileInputStream(path);
			FileDescriptor fd = fis.getFD();
			m_sndEFF[nChannel].pPlayer.setDataSource(fd);
		} 
		catch (IllegalArgumentException e)
		{
			e.printStackTrace();
		}
		catch (IllegalStateException e)
		{
			e.printStackTrace();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		
		m_sndEFF[nChannel].strSound = strFileName;
		if(lVolume == -1)
		{
			m_sndEFF[nChannel].nChannelVol = 100;
		}
		else if(lVolume > -1)
		{
			m_sndEFF[nChannel].nChannelVol = lVolume;
		}
		m_sndEFF[nChannel].bLoop = bLoop;
		
		int fadeTime = GlobalMacro.ObjectToInt(getValueForVariable(1084));
		if (isSkipping() || fadeTime == 0)
        {
            float vol = (float) ((float) m_nEFFVolum * m_sndEFF[nChannel].nChannelVol / 100f / 100.0);
            m_sndEFF[nChannel].pPlayer.setVolume(vol, vol);
        }
        else
        {
            //首次设置实际音量
            setOnlyVarValue(1084, 0);
            float targetVol = (float) ((float) m_nEFFVolum * m_sndEFF[nChannel].nChannelVol / 100f / 100.0);
            HashMap<String, Object> volumeFadeData = new HashMap<String, Object>();
            volumeFadeData.put("player", m_sndEFF[nChannel].pPlayer);
            volumeFadeData.put("start", 0);
            volumeFadeData.put("target", targetVol);
            volumeFadeData.put("fadeTime", fadeTime);
            m_sndEFF[nChannel].pPlayer.setVolume(0f, 0f);
            fadeVolumeCallBack fadecallback = new fadeVolumeCallBack(volumeFadeData);
            setOnlyVarValue(1084, 0);
            // Unlike the BGM fade, this runs on the calling thread and finishes before prepare and
            // start below.
            fadecallback.run();
        }
		
		if(m_sndEFF[nChannel].bLoop)
		{//set loop
			m_sndEFF[nChannel].pPlayer.setLooping(true);
		}
		try
		{
			m_sndEFF[nChannel].pPlayer.prepare();
		}
		catch (IllegalStateException e1)
		{
			e1.printStackTrace();
		}
		catch (IOException e1)
		{
			e1.printStackTrace();
		}
		m_sndEFF[nChannel].pPlayer.setOnCompletionListener(new audioPlayerDidFinishPlaying());
		m_sndEFF[nChannel].pPlayer.setOnErrorListener(new audioPlayerDecodeErrorDidOccur());
		
		try
		{
			m_sndEFF[nChannel].pPlayer.start();
		}
		catch (Exception e)
		{
			e.printStackTrace();
			Log.i("test", "Mediaplayer start=" + e.getMessage());
		}
		return true;
	}
	
	class audioPlayerDecodeErrorDidOccur implements MediaPlayer.OnErrorListener
	{
		
		@Override
		public boolean onError(MediaPlayer mp, int what, int extra)
		{
			// Returning false makes MediaPlayer also call the completion listener after an error.
			return false;
		}
		
	}
}
