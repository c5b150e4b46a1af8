package com.cynerex.steinsgate.gameclass;

import android.annotation.SuppressLint;
import android.media.MediaPlayer;
import android.media.audiofx.Equalizer;
import android.media.audiofx.Visualizer;
import android.os.Message;
import android.os.Vibrator;
import android.util.Log;
import com.zalrinia.steinsgate.modify.ShopActivity;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import org.kd.base.KDDirector;
import org.kd.config.kdMacros;

@SuppressLint("ParserError")
public class GameEngine implements KDDirector.EngineProcessor {
	class audioPlayerDecodeErrorDidOccur implements MediaPlayer.OnErrorListener
	{
		@Override
		public boolean onError(MediaPlayer mp, int what, int extra) {
			return false;
		}
	}

	public int m_nReadMode;
	
	public RepeatableVideoView	m_movPlayer;

	public GameView	m_pDisplay;
	public ScriptParser	m_pScriptParser;
	
	public GlobalMacro.BGMDATA	m_sndBGM = new GlobalMacro.BGMDATA();
	public GlobalMacro.SEDATA[] m_sndEFF = new GlobalMacro.SEDATA[3];
	public GlobalMacro.VOCDATA	m_sndVOC = new GlobalMacro.VOCDATA();
	public MESDATA	m_stMess = new MESDATA();
	public int	m_nBGMVolum;
	public int	m_nEFFVolum;
	public int	m_nVOCVolum;
	
	public boolean	m_fAdjustVolume;
	
	public Vector<Object>	m_arrGamePhase;

	public ResourceDownloader m_resourcedownloader;
	
	public boolean checkVOCPlaying()
	{
		return false;
	}
	
	public boolean isVocPlaying()
	{
		if (m_sndVOC.pPlayer != null)
		{
			return true;
		}
		return false;
	}
	
	public void pauseVoc()
	{
		if (m_sndVOC.pPlayer != null)
		{
			try
			{
				if (m_sndVOC.pPlayer.isPlaying())
				{
					m_sndVOC.pPlayer.pause();
				}
				// Character animation stops even when the player was already paused.
				m_pDisplay.stopCHRAnimation();			
			}
			catch (Exception e) {
				e.printStackTrace();
				Log.i("test", "Mediaplayer pause="+e.getMessage());
			}
		}
	}
	
	public void playVOC(Object nID)
	{
		// The previous voice is always stopped and released, even when the new line turns out to
		// be skipped or missing.
		if (m_sndVOC.pPlayer != null)
		{
			try
			{
				m_sndVOC.pPlayer.stop();
			}
			catch (Exception e) {
				e.printStackTrace();
				Log.i("test", "Mediaplayer stop="+e.getMessage());
			}
			m_sndVOC.pPlayer.release();
			m_sndVOC.pPlayer = null;
			m_pDisplay.stopCHRAnimation();	
			setOnlyVarValue(2179, 0);
			setOnlyVarValue(2178, 0);
		}
		String strVocName = m_stMess.strVoc;
		if (strVocName != null && strVocName.length() != 0)
		{
			if (isSkipping() == false)
			{
				setOnlyVarValue(2181, strVocName);
			}
			else
			{
				// While skipping, no voice is played, but the previous clip has already been
				// stopped.
				return ;
			}
		}
		else
		{
			return ;
		}
		String path =null;
		try {
			path = extractSound(2, strVocName);
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		// A missing clip still records its name in 2180 and calls checkPurchase.
		if (path==null)
		{
			checkPurchase();
			kdMacros.KDLOG("SteinsGate", "보이스열기 실패 name:" + strVocName);
			setOnlyVarValue(2180, strVocName);
			return;
		}
		File fileURL = new File(path);
		if (!fileURL.exists())
		{
			checkPurchase();
			kdMacros.KDLOG("SteinsGate", "보이스열기 실패 name:" + strVocName);
			setOnlyVarValue(2180, strVocName);
			return ;
		}
		m_sndVOC.pPlayer = new MediaPlayer();
		try {
			FileInputStream fis = new FileInputStream(path);
			FileDescriptor fd = fis.getFD();
			m_sndVOC.pPlayer.setDataSource(fd);
			} catch (Exception e) {
			e.printStackTrace();
			}
		float dif = getVolume(strVocName);
		float fVolume = (float)m_nVOCVolum * dif/100.0f;
		m_sndVOC.pPlayer.setVolume(fVolume, fVolume);
		try
		{
			m_sndVOC.pPlayer.prepare();
			m_sndVOC.pPlayer.setOnCompletionListener(new audioPlayerDidFinishPlaying());
			m_sndVOC.pPlayer.setOnErrorListener(new audioPlayerDecodeErrorDidOccur());
			m_sndVOC.pPlayer.start();

			// Any Visualizer or Equalizer left from an earlier clip is disabled before new ones
			// are bound to this player's session.
			if(m_sndVOC.mVisualizer!=null)
			{
				m_sndVOC.mVisualizer.setEnabled(false);
				m_sndVOC.mVisualizer = null;
			}
			
			if(m_sndVOC.mEqualizer!=null)
			{
				m_sndVOC.mEqualizer.setEnabled(false);
				m_sndVOC.mEqualizer = null;
			}
			
			m_sndVOC.mVisualizer = new Visualizer(m_sndVOC.pPlayer.getAudioSessionId());
			// setCaptureSize is only allowed while the Visualizer is disabled, so it stays off
			// until the listener is set and is enabled at the end.
			m_sndVOC.mVisualizer.setEnabled(false);
			m_sndVOC.mEqualizer = new Equalizer(0, m_sndVOC.pPlayer.getAudioSessionId());
			m_sndVOC.mEqualizer.setEnabled(true);
			m_sndVOC.mVisualizer.setCaptureSize(Visualizer.getCaptureSizeRange()[1]);
	        m_sndVOC.mVisualizer.setDataCaptureListener(new Visualizer.OnDataCaptureListener() {
	            @Override
	            public void onWaveFormDataCapture(Visualizer visualizer, byte[] bytes, int samplingRate) { }
	            @Override
	            public void onFftDataCapture(Visualizer visualizer, byte[] bytes, int samplingRate) { 
					// voice strength is the variance of the captured FFT bytes
					int temp2=0;
	            	int sum=0;
	            	int squaredSum=0;
	            	for (int i = 0; i < bytes.length; i++)
					{
						temp2 = bytes[i];
						sum+= temp2;
						squaredSum+= temp2*temp2;
					}
					// Variance of the FFT bytes in integer math: bytes {2, -2} give sum 0 and
					// squaredSum 8, so (8 - 0/2)/2 = 4.
					m_sndVOC.voiceStrength = (squaredSum-sum*sum/bytes.length)/bytes.length;
					
	            }
	        }, Visualizer.getMaxCaptureRate() / 2, false, true);
	        m_sndVOC.mVisualizer.setEnabled(true);

		}
		catch (Exception e) {
			e.printStackTrace();		
		}
		// Duration is capped at 10000 ms and then stored in whole seconds: 23500 ms becomes 10 and
		// 4700 ms becomes 4.
		int nTime = m_sndVOC.pPlayer.getDuration();
		if (nTime > 10000)
		{
			nTime = 10000;
		}
		// With m_fAdjustVolume set, BGM and effects drop to half volume while the voice plays.
		changeSoundVol(false);
		setOnlyVarValue(2180, strVocName);
		setOnlyVarValue(2179, 0);
		setOnlyVarValue(2178, nTime/1000);
		m_pDisplay.startCHRAnimation();
	}
	
	public void playVib(int nCount)
	{
		if (vibrationTimer != null)
		{
			vibrationTimer.cancel();
		}
		vibrationTimer = null;
		if (isSkipping() == false)
		{
			
			long interval =0;
			// Pulses repeat every 1000, 500 or 300 ms for counts 1 to 3; any other count only
			// cancels the running timer.
			switch (nCount) {
			case 1:
				interval = 1000L;
				break;
			case 2:
				interval = 500L;
				break;
			case 3:
				interval = 300L;
				break;
			default:
				break;
			}
			if(interval != 0.0)
			{
				vibrationTimer = new Timer();
				vibrationTimer.schedule(new vibrationCallback(), 0, interval); 
			}
		}
	}
	public void stopVibration()
	{
		
	}
	public Timer vibrationTimer;
	public class vibrationCallback extends TimerTask
	{
		@Override
		public void run()
		{
			Vibrator vibrator = (Vibrator)KDDirector.sharedDirector().theApp.getSystemService("vibrator");
			vibrator.vibrate(1000L);
		}
	}
	public void resumeVoc()
	{
		if (m_sndVOC.pPlayer != null)
		{
			try
			{
				m_sndVOC.pPlayer.start();
			}
			catch (Exception e) {
				e.printStackTrace();
				Log.i("test", "Mediaplayer start="+e.getMessage());
			}
		}
	}
	
	/**
	 * nChannel must be 0 to 2, because m_sndEFF has three slots.
	 */
	public void resetEFFLoop(int nChannel)
	{
		if (m_sndEFF[nChannel].pPlayer != null)
		{
			m_sndEFF[nChannel].pPlayer.setLooping(false);
		}
	}
	
	public boolean checkEFFHalf(int nChannel)
	{
		try
		{
			if (m_sndEFF[nChannel].pPlayer != null && m_sndEFF[nChannel].pPlayer.isPlaying())
			{
				// True only while less than half of the effect has played; any player exception
				// yields false.
				if (m_sndEFF[nChannel].pPlayer.getDuration()/2.0 > m_sndEFF[nChannel].pPlayer.getCurrentPosition())
				{
					return true;
				}
			}
		}
		catch (Exception e) {
		}
		return false;
	}
	
	public boolean checkEFF(int nChannel)
	{
		try
		{
			
			if (m_sndEFF[nChannel].pPlayer != null && m_sndEFF[nChannel].pPlayer.isPlaying())
			{
				if (m_sndEFF[nChannel].pPlayer.getDuration() > m_sndEFF[nChannel].pPlayer.getCurrentPosition())
				{
					return true;
				}
			}
		}
		catch (Exception e) {
		}
		return false;
	}
	
	
	public boolean resumeSound(int nType, int nChannel)
	{
			if(nType == 0)
			{
				if (m_sndBGM.pPlayer != null)
				{
					try
					{
						m_sndBGM.pPlayer.start();
					}
					catch (Exception e) {
						e.printStackTrace();
						Log.i("test", "Mediaplayer start="+e.getMessage());
					}
					
					m_sndBGM.isValid = true;
				}
				else
				{
					if (m_sndBGM.strSound == null)
					{
						return false;
					}
					// BGM with a remembered name but no player is replayed from the start with its
					// stored channel volume.
					return playBGM(m_sndBGM.strSound, (int)m_sndBGM.nChannelVol);
				}
				return true;
			}
			if (nType == 1)
			{
				if (m_sndEFF[nChannel].pPlayer != null)
				{
					try
					{
						m_sndEFF[nChannel].pPlayer.start();
					} catch (IllegalStateException e)
					{
						Log.i("EFF", "resume sound eff="+e.getMessage());
					}
					
					return true;
				}
				// Only looping effects are rebuilt from their file; a one-shot effect whose player
				// is gone is not replayed.
				if (m_sndEFF[nChannel].strSound == null || m_sndEFF[nChannel].bLoop == false)
				{
					return false;
				}
				String sndName = kdMacros.USER_PATH+"sounds/"+m_sndEFF[nChannel].strSound+".sdt";
				File fileURL = new File(sndName);
				if (!fileURL.exists())
				{
					kdMacros.KDLOG("SteinsGate", "효과음열기 실패 name:" + m_sndEFF[nChannel].strSound);
					return false;
				}
				m_sndEFF[nChannel].pPlayer = new MediaPlayer();
				try {
					FileInputStream fis = new FileInputStream(sndName);
					FileDescriptor fd = fis.getFD();
					m_sndEFF[nChannel].pPlayer.setDataSource(fd);
					} catch (Exception e) {
					e.printStackTrace();
					}
				// Example: effect level 80 and channel volume 50 give 80*50/100/100 = 0.4.
				float fVolume = (float)(((float)m_nEFFVolum * m_sndEFF[nChannel].nChannelVol/100.0f)/100.0);
				m_sndEFF[nChannel].pPlayer.setVolume(fVolume, fVolume);
				if (m_sndEFF[nChannel].bLoop)
				{
					m_sndEFF[nChannel].pPlayer.setLooping(true);
				}
				try {
					m_sndEFF[nChannel].pPlayer.prepare();
				} catch (Exception e) {
					e.printStackTrace();
				}
				m_sndEFF[nChannel].pPlayer.setOnCompletionListener(new audioPlayerDidFinishPlaying());
				m_sndEFF[nChannel].pPlayer.setOnErrorListener(new audioPlayerDecodeErrorDidOccur());
				try
				{
					m_sndEFF[nChannel].pPlayer.start();
				}
				catch (Exception e) {
					e.printStackTrace();
					Log.i("test", "Mediaplayer start="+e.getMessage());
				}
			}
			else if (nType == 2)
			{
				if (m_sndVOC.pPlayer != null)
				{
					m_pDisplay.startCHRAnimation();
					try
					{
						m_sndVOC.pPlayer.start();
					}
					catch (Exception e) {
						e.printStackTrace();
						Log.i("test", "Mediaplayer start="+e.getMessage());
					}
				}
			}
		return true;
	}
	
	
	
	public void stopDownload()
	{
		if (m_resourcedownloader != null)
		{
			m_resourcedownloader.stop();
		}
	}
	
	public void stopSound(int nType, int nChannel)
	{
		try
		{
			if (nType == 0)
			{
				if (m_sndBGM.pPlayer == null)
				{
					return ;
				}
				m_sndBGM.pPlayer.pause();
			}
			else if (nType == 1)
			{
				if (m_sndEFF[nChannel].pPlayer == null)
				{
					return ;
				}
				// Looping effects are only paused so resumeSound can restart them; one-shot
				// effects are released, and their channel key (501 to 503) is cleared.
				if (m_sndEFF[nChannel].bLoop == true)
				{
					m_sndEFF[nChannel].pPlayer.pause();
				}
				else
				{
					m_sndEFF[nChannel].pPlayer.stop();
					m_sndEFF[nChannel].pPlayer.release();
					m_sndEFF[nChannel].pPlayer = null;
					if (m_sndEFF[nChannel].strSound != null)
					{
						m_sndEFF[nChannel].strSound = null;
					}
					setVarForKey(nChannel + 501, new Vector<String>());
					if (nChannel == 2)
					{
						setVarForKey(504, new Vector<String>());
					}
				}	
			}
			else if (nType == 2)
			{
				pauseVoc();
			}
		}
		catch (IllegalStateException e) {
			e.printStackTrace();
			Log.i("mediaplayer", "stopSound="+e.getMessage());
		}
	}
	
	public void removeSound(int nType, int nChannel)
	{
		try
		{
			if (nType == 0)
			{
				if (m_sndBGM.pPlayer != null)
				{
					m_sndBGM.isValid = false;
					try
					{
						m_sndBGM.pPlayer.stop();
					}
					catch (Exception e) {
						e.printStackTrace();
						Log.i("test", "Mediaplayer stop="+e.getMessage());
					}
					m_sndBGM.pPlayer.release();
					m_sndBGM.pPlayer = null;
				}
				if (m_sndBGM.strSound != null)
				{
					m_sndBGM.strSound = null;
				}
				m_sndBGM.nChannelVol = 100.0f;
				setVarForKey(500, new Vector<String>());
			}
			else if (nType == 1)
			{
				if (m_sndEFF[nChannel].pPlayer != null)
				{
					m_sndEFF[nChannel].pPlayer.stop();
					m_sndEFF[nChannel].pPlayer.release();
					m_sndEFF[nChannel].pPlayer = null;
				}
				if (m_sndEFF[nChannel].strSound != null)
				{
					m_sndEFF[nChannel].strSound = null;
				}
				m_sndEFF[nChannel].nChannelVol = 100;
				m_sndEFF[nChannel].bLoop = false;
				setVarForKey(nChannel + 501, new Vector<String>());
				// Channel 2 also owns keys 504 and 505, which are cleared along with 503.
				if (nChannel == 2)
				{
					setVarForKey(504, new Vector<String>());
					setVarForKey(505, new Vector<String>());
				}
			}
			else if (nType == 2)
			{		
				if (m_sndVOC.pPlayer != null)
				{
					m_pDisplay.stopCHRAnimation();	
					try
					{
						m_sndVOC.pPlayer.pause();
						m_sndVOC.pPlayer.stop();
					}
					catch (Exception e) {
						e.printStackTrace();
					}
					finally{
						m_sndVOC.pPlayer.release();
						m_sndVOC.pPlayer = null;
					}
				}
			}	
		}
		catch(IllegalStateException e)
		{
			e.printStackTrace();
			Log.i("mediaplayer", "removeSound="+e.getMessage());
		}
	}

	public void changeSoundVol(boolean bSkip)
	{
		if (m_fAdjustVolume != true) return ;
		
		try
		{
			float adjustVol = (bSkip ? 1.0f : 0.5f);
			if (m_sndBGM.pPlayer != null)
			{
				// Example: BGM level 80, adjustVol 0.5 and channel volume 100 give
				// 80*0.5*100/100/100 = 0.4.
				float fVolume = (float)(((float)(m_nBGMVolum * adjustVol) * m_sndBGM.nChannelVol/100.0f)/100.0);
				m_sndBGM.pPlayer.setVolume(fVolume, fVolume);
			}
			
			for (int ii = 0; ii < 3; ++ii)
			{
				if (m_sndEFF[ii].pPlayer != null)
				{
					float fVolume = m_nEFFVolum * adjustVol * m_sndEFF[ii].nChannelVol/100.0f/100.0f;
					m_sndEFF[ii].pPlayer.setVolume(fVolume, fVolume);
				}		
			}
		}
		catch (Exception e) {
			Log.i("test", "setvolume exeption="+e.getMessage());
		}
	}
	public void setGlobalVolum(int nType, int nVolum)
	{
		if (nType == 0)
		{
			m_nBGMVolum = nVolum;
			if (m_sndBGM.pPlayer != null)
			{
				float fVolume = (float)(((float)m_nBGMVolum * m_sndBGM.nChannelVol/100.0f)/100.0);
				m_sndBGM.pPlayer.setVolume(fVolume, fVolume);
			}
		}
		else if (nType == 1)
		{
			m_nEFFVolum = nVolum;
				if (m_sndEFF[0].pPlayer != null)
				{
					float fVolume = (float)(((float)m_nEFFVolum * m_sndEFF[0].nChannelVol/100.0f)/100.0);
					m_sndEFF[0].pPlayer.setVolume(fVolume, fVolume);
				}
				if (m_sndEFF[1].pPlayer != null)
				{
					float fVolume = (float)(((float)m_nEFFVolum * m_sndEFF[1].nChannelVol/100.0f)/100.0);
					m_sndEFF[1].pPlayer.setVolume(fVolume, fVolume);
				}
				if (m_sndEFF[2].pPlayer != null)
				{
					float fVolume = (float)(((float)m_nEFFVolum * m_sndEFF[2].nChannelVol/100.0f)/100.0);
					m_sndEFF[2].pPlayer.setVolume(fVolume, fVolume);
				}
		}
		else if (nType == 2)
		{
			m_nVOCVolum = nVolum;
			if (m_sndVOC.pPlayer != null)
			{
				// Voice volume here uses the global level alone, without the per-clip factor: 80
				// becomes 0.8.
				float fVolume = (float)(m_nVOCVolum/100.0f);
				m_sndVOC.pPlayer.setVolume(fVolume, fVolume);
			}	
		}
	}
	
	
	public void resumeAllSound()
	{
		resumeSound(0, 0);
		
		resumeSound(1, 0);
		resumeSound(1, 1);
		resumeSound(1, 2);
		
		resumeSound(2, 0);
	}
	
	public void stopAllSound()
	{
		stopSound(0, 0);
		
		stopSound(1, 0);
		stopSound(1, 1);
		stopSound(1, 2);
		
		stopSound(2, 0);
	}
	
	public void removeAllSound()
	{
		removeSound(0, 0);
		
		removeSound(1, 0);
		removeSound(1, 1);
		removeSound(1, 2);
		
		removeSound(2, 0);
	}
	
	public boolean playMovie(String pMovieName, boolean bFade, int _layer, int _repeat)
	{
		if (ShopActivity.isShowShop)
		{
			return false;
		}
		// The name is lowercased and trimmed before conversion, so callers may pass any case.
		String movieName = pMovieName.toLowerCase().trim();
		try {
			convertMovie(movieName);
		} catch (IOException e) {
			e.printStackTrace();
		}
		// the movie itself is started on the handler's thread
		HashMap<String, Object> param = new HashMap<String, Object>();
		param.put("movieName", movieName);
		param.put("bFade", bFade);
		param.put("_layer", _layer);
		param.put("_repeat", _repeat);
		Message msg = new Message();
		msg.what = 0;
		msg.obj = param;
		handler.sendMessage(msg);
		// True only means the request was queued; while the shop is shown, nothing is queued and
		// false is returned.
		return true;
	}

	public void myMovieFinishedCallback()
	{
		destroyMoviePlayer();
	}
	
	public void destroyMoviePlayer()
	{
		if (m_movPlayer != null)
		{
			m_pDisplay.removeMovieControl();
			// Clearing the listener first keeps a late completion event from running this teardown
			// a second time.
			m_movPlayer.setOnCompletionListener(null);
			// game state kept in the player's tag
			int tag = GlobalMacro.ObjectToInt(m_movPlayer.getTag());			
			Message msg = new Message();
			msg.what = 16;
			handler.sendMessage(msg);
			
			// Sound resumes before the phase rollback, so any script started below runs with audio
			// already restored.
			resumeAllSound();
			
		
			switch (tag) {
			case 15:
			case 26:
				rollbackGamePhase();
				break;
			case 16:
			case 27:
				rollbackGamePhase();
				runScript();
				break;
			case 29:
			{
				playBGM("bgm04",-1);
				rollbackGamePhase();
				break;
			}
			default:
				break;
			}
			// Phase is read after the rollback, so the preview depends on the restored phase.
			if (getGamePhase() == 1)
			{
				m_pDisplay.animationPreview();
			}
			setFlag(1823, false);
			kdMacros.KDLOG("SteinsGate", "destroyMoviePlayer");
		}
	}
	
	
	public void setGamePhase(int nPhase)
	{
		// Pushes only when the phase differs from the top, so the stack never holds the same phase
		// twice in a row.
		if (getGamePhase() != nPhase)
		{
			m_arrGamePhase.add(new Integer(nPhase));
		}
	}
	
	public void rollbackGamePhase()
	{
		if (m_arrGamePhase.size() != 0)
		{
			m_arrGamePhase.remove(m_arrGamePhase.size()-1);
		}
		// Popping the last entry pushes -1, so the stack is never left empty by a rollback.
		if (m_arrGamePhase.size() == 0)
		{
			kdMacros.KDLOG("SteinsGate", "Error Game Phase stack empty.");
			setGamePhase(-1);
		}
	}
	
	public void clearGamePhase()
	{
		m_arrGamePhase.removeAllElements();
	}
	
	public int getGamePhase()
	{
		if (m_arrGamePhase == null || m_arrGamePhase.size() == 0)
		{
			return -1;
		}
		return GlobalMacro.ObjectToInt(m_arrGamePhase.lastElement());
	}
	
	public int getBackGamePhase()
	{
		// Returns the entry below the top, or -1 when fewer than two are stacked.
		if (m_arrGamePhase.size() < 2)
		{
			kdMacros.KDLOG("SteinsGate", "Error - Unknown Back game state.");
			return -1;
		}
		return GlobalMacro.ObjectToInt(m_arrGamePhase.get(m_arrGamePhase.size()-2));
	}
	  
	public boolean isSkipping()
	{
		// Read modes 2 and 3 both count as skipping; mode 1 counts as auto.
		if (m_nReadMode == 2 || m_nReadMode == 3)
		{
			return true;
		}
		return false;
	}
	
	public boolean isSkipable(int nType)
	{ 
		// Nothing is skippable until flag 3100 is set; type 2 also requires the text to have been
		// read before.
		if (getFlag(3100) == false)
		{
			return false;
		}
		if (nType == 2)
		{
			return m_pScriptParser.isHadReaded();
		}	
		return true;
	}
	
	public boolean isAuto()
	{
		if (m_nReadMode == 1)
		{
			return true;
		}
		return false;
	}
}
