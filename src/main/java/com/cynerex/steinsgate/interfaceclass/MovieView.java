/*
 * Lists the game's movies in pages and replays the unlocked ones. initMovieView reads the movie
 * count, builds the fixed layout and then shows the first page. A row tap asks the engine to play
 * the movie, sets isMoviePlaying and polls every 0.2 seconds until the engine clears that flag.
 * While the flag is set, row taps and all buttons are ignored, and BACK stops the movie instead of
 * closing the view.
 */
package com.cynerex.steinsgate.interfaceclass;

import android.view.KeyEvent;

import com.cynerex.steinsgate.gameclass.GameEngine;

import org.kd.base.KDDirector;
import org.kd.layers.KDImageView;
import org.kd.layers.KDTextLabel;
import org.kd.nodes.KDImage;
import org.kd.types.kdColor3B;

/**
 * Movie room (tag 0x2100, phase 15). The movie list of GameDatabase; a movie already seen (its
 * "Check" set when it played) plays again on a tap, a locked one shows the locked row. The close
 * button sends 770 to the engine, which removes the view.
 *
 * A movie started in phase 15 is torn down by the engine with a phase rollback, and the engine
 * clears isMoviePlaying once the player is detached; the view then takes phase 15 back.
 */
public class MovieView extends RowListView {

	public static final int BTN_CLOSE		=	770;
	public static final int EVENT_STOP_MOVIE =	28677;
	public static final int BTN_PREV		=	8449;
	public static final int BTN_NEXT		=	8450;
	public static final int LBL_PAGE		=	8451;
	// rows are ROW_TOP + slot, their labels LABEL_TOP + slot
	public static final int ROW_TOP			=	8464;
	/**
	 * ROW_TOP and LABEL_TOP are 32 apart (8464 and 8496), so a page's row slots must stay under 32
	 * for row and label tags not to collide.
	 */
	public static final int LABEL_TOP		=	8496;

	/**
	 * Set by rowClick when playMovie succeeds and cleared by the engine; it gates row taps,
	 * buttons and BACK here.
	 */
	public boolean isMoviePlaying;
	public int m_nMovieCount;

	public MovieView()
	{
		super(BTN_CLOSE, BTN_PREV, BTN_NEXT, LBL_PAGE, ROW_TOP, LABEL_TOP);
	}

	@Override
	int getItemCount()
	{
		return m_nMovieCount;
	}

	public void initMovieView(GameEngine pEngine)
	{
		this.setFrame(KDDirector.lp2px(0), KDDirector.lp2px(0), KDDirector.lp2px(800), KDDirector.lp2px(480));
		m_pEngine = pEngine;
		this.setColor(kdColor3B.ccTRANSPARENT);
		this.setTag(0x2100);
		isMoviePlaying = false;
		m_nPage = 0;
		// The engine is stored first because the count reads its database; a missing movie list
		// counts as 0 entries, which still gives one empty page.
		m_nMovieCount = (m_pEngine.m_database.movieData != null) ? m_pEngine.m_database.movieData.size() : 0;
		// The layout must exist before showPage, which finds the page label and buttons by their
		// tags among the subviews.
		initLayout();
		showPage(0);
	}

	void initLayout()
	{
		KDImageView ivBackGround = new KDImageView();
		ivBackGround.initWithImage(KDImage.createImageWithFile("bgmovie"));
		ivBackGround.setTag(100);
		addSubview(ivBackGround);

		addSubview(ScreenParts.createLabel(40, 20, 300, 36, "影像鉴赏", 26.0f, KDTextLabel.TextAlignment.LEFT, 0));
		addSubview(ScreenParts.createLabel(150, 440, 120, 33, "", 20.0f, KDTextLabel.TextAlignment.CENTER, LBL_PAGE));

		addSubview(ScreenParts.createButton(this, 40, 440, 100, 33, "extprev", "extprev_x", BTN_PREV));
		addSubview(ScreenParts.createButton(this, 280, 440, 100, 33, "extnext", "extnext_x", BTN_NEXT));
		addSubview(ScreenParts.createButton(this, 642, 440, 158, 33, "extclose", "extclose_x", BTN_CLOSE));
	}

	boolean isReleased(int nIndex)
	{
		String movieName = ScreenParts.str(m_pEngine.m_database.getMovieData(nIndex, "MovieName"));
		// An entry without a movie name is treated as locked.
		return movieName != null && m_pEngine.m_database.getMovieFlag(movieName);
	}

	/**
	 * The row shows the entry's "Title" when the data has one, else the movie name.
	 */
	String getTitle(int nIndex)
	{
		String title = ScreenParts.str(m_pEngine.m_database.getMovieData(nIndex, "Title"));
		if (title == null || title.length() == 0)
			title = ScreenParts.str(m_pEngine.m_database.getMovieData(nIndex, "MovieName"));
		return title;
	}

	public void rowClick(Object sender)
	{
		// A tap while a movie is already playing, or while the engine animates, is dropped, so
		// only one movie is started at a time.
		if (m_pEngine.m_bAnimating || isMoviePlaying)
			return;
		int nIndex = rowIndex(sender);
		if (nIndex < 0)
			return;
		String movieName = ScreenParts.str(m_pEngine.m_database.getMovieData(nIndex, "MovieName"));
		// The flag and the poll are set only when the engine reports that playback started; a
		// failed start leaves the view idle.
		if (m_pEngine.playMovie(movieName, true, -1, 0)) {
			isMoviePlaying = true;
			schedule("checkMoviePlaying", 0.2f);
		}
	}

	/**
	 * Scheduled while a movie plays. Once the engine has detached the player it has also rolled
	 * back phase 15, so the view takes the phase back and the title music plays again.
	 */
	public void checkMoviePlaying(float dt)
	{
		// Ticks while the flag is still set do nothing and keep the poll alive; the first tick
		// after it clears unschedules itself, so the phase and music are restored once.
		if (isMoviePlaying || m_pEngine == null)
			return;
		unschedule("checkMoviePlaying");
		if (m_pEngine.getGamePhase() != 15) {
			m_pEngine.setGamePhase(15);
		}
		m_pEngine.playBGM("bgm04", -1);
	}

	/**
	 * While a movie plays, the buttons wait for it to end.
	 */
	@Override
	public void btnClick(Object sender)
	{
		if (isMoviePlaying)
			return;
		super.btnClick(sender);
	}

	/**
	 * BACK stops a playing movie, otherwise it closes the view.
	 */
	@Override
	public boolean kdKeyDown(int keyCode, KeyEvent event)
	{
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// This replaces PagedView's BACK handling: during playback BACK sends
			// EVENT_STOP_MOVIE, so it never closes the view under a running movie.
			if (isMoviePlaying) {
				m_pEngine.eventProcess(EVENT_STOP_MOVIE);
			} else {
				m_pEngine.eventProcess(BTN_CLOSE);
			}
		}
		return false;
	}
}
