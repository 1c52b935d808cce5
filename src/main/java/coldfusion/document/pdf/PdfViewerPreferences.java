/*
 * Collects viewer display options as bit flags and merges them into one int, which
 * PdfDocumentProperties.getWriter hands to the PDF writer. Page layout, page mode and full-screen
 * exit mode each hold a single value that the latest setter replaces. The hide, fit and center
 * calls instead OR flags into an accumulating set that nothing here clears.
 */
package coldfusion.document.pdf;

public class PdfViewerPreferences
{
        /** A viewer preference
             */
        public static final int PAGELAYOUT_SINGLE_PAGE = 1;
            
        
            /** A viewer preference
             */
        public static final int PAGELAYOUT_ONE_COLUMN = 2;
            
        
            /** A viewer preference
             */
        public static final int PAGELAYOUT_TWO_COLUMN_LEFT = 4;
            
        
            /** A viewer preference
             */
        public static final int PAGELAYOUT_TWO_COLUMN_RIGHT = 8;
            
        
            /** A viewer preference
             */
        public static final int PAGELAYOUT_TWO_PAGE_LEFT = 4194304;
            
        
            /** A viewer preference
             */
        public static final int PAGELAYOUT_TWO_PAGE_RIGHT = 8388608;
            
        
            /** A viewer preference
             */
        public static final int PAGEMODE_USE_NONE = 16;
            
        
            /** A viewer preference
             */
        public static final int PAGEMODE_USE_OUTLINES = 32;
            
        
            /** A viewer preference
             */
        public static final int PAGEMODE_USE_THUMBS = 64;
            
        
            /** A viewer preference
             */
        public static final int PAGEMODE_FULL_SCREEN = 128;
            
        
            /** A viewer preference
             */
        public static final int PAGEMODE_USE_OPTIONAL_CONTENT = 1048576;
            
        
            /** A viewer preference
             */
        public static final int PAGEMODE_USE_ATTACHMENT = 16777216;
            
        
            /** A viewer preference
             */
        public static final int HIDE_TOOLBAR = 256;
            
        
            /** A viewer preference
             */
        public static final int HIDE_MENUBAR = 512;
            
        
            /** A viewer preference
             */
        public static final int HIDE_WINDOW = 1024;
            
        
            /** A viewer preference
             */
        public static final int FIT_WINDOW = 2048;
            
        
            /** A viewer preference
             */
        public static final int CENTER_WINDOW = 4096;
            
        
            /** A viewer preference
             */
        public static final int FULLSCEEN_EXIT_MODE_USE_NONE = 8192;
            
        
            /** A viewer preference
             */
        public static final int FULLSCREEN_EXIT_MODE_USE_OUTLINES = 16384;
            
        
            /** A viewer preference
             */
        public static final int FULLSCREEN_EXIT_MODE_USE_THUMBS = 32768;
            
        
            /** A viewer preference
             */
        public static final int FULLSCREEN_EXIT_MODE_USE_OC = 524288;
            
        
	/**
	 * Stays 0 until setPageLayout is called, so an unset layout adds no bits to getPreferences.
	 */
	private int layout;
	private int pageMode;
	/**
	 * Starts empty; the hide, fit and center methods only ever add flags to it.
	 */
	private int uiPreferences = 0;
	private int nonFullScreenPreference = 0;

	/**
	 * The value is stored as given, with no check that it is one of the PAGELAYOUT constants, so a
	 * combined value is accepted too.
	 */
	public void setPageLayout(int layout)
	{
		this.layout = layout;
	}

	public void setPageMode(int pageMode)
	{
		this.pageMode = pageMode;
	}

	/**
	 * Calling any of these flag methods twice is harmless, since ORing the same flag again leaves
	 * the set unchanged.
	 */
	public void hideToolbar()
	{
		uiPreferences |= HIDE_TOOLBAR;
	}

	public void hideMenuBar()
	{
		uiPreferences |= HIDE_MENUBAR;
	}

	public void hideWindowControls()
	{
		uiPreferences |= HIDE_WINDOW;
	}

	public void fitWindow()
	{
		uiPreferences |= FIT_WINDOW;
	}

	public void centerWindow()
	{
		uiPreferences |= CENTER_WINDOW;
	}

	/**
	 * Replaces rather than ORs, so only the last mode passed survives.
	 */
	public void setFullScreenExitPageMode(int mode)
	{
		nonFullScreenPreference = mode;
	}

	/**
	 * Combines all four fields with bitwise OR: one-column layout (2), outlines mode (32) and a
	 * hidden toolbar (256) give 2 | 32 | 256 = 290. Values that share bits merge silently, with no
	 * error.
	 */
	public int getPreferences()
	{
		return layout | pageMode | uiPreferences | nonFullScreenPreference;
	}

}
