/*
 * Acts as the MIDlet entry point: it initialises DataUtil with itself, and on first start creates
 * the Clock canvas, hands it a GameController as the next scene, shows it and queues it with
 * callSerially; pauseApp and later startApp calls suspend and resume it.
 */
package fensaro;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class SouthParkVodafone extends MIDlet {

	public SouthParkVodafone() {
		fensaro.mengine.DataUtil.init(this);
    }

    protected final void startApp() {
		
		// gameCanvas is static, so null marks the first start.
		if( gameCanvas==null ) {
			gameCanvas = new fensaro.mengine.Clock();
			GameController controller = new GameController();
			gameCanvas.setNextScene(controller);
			
			Display.getDisplay(this).setCurrent(gameCanvas);
    		Display.getDisplay(this).callSerially(gameCanvas);
		} else {
			SouthParkVodafone.gameCanvas.setSuspended(false, true);
		}
    }

    /*
     * This empty method must be implemented as part of the MIDlet abstract class.
     */
    protected final void destroyApp(boolean unconditional) {
    }

    protected final void pauseApp() {
    	SouthParkVodafone.gameCanvas.setSuspended(true, true);
    }
    
    public static fensaro.mengine.Clock gameCanvas;

}
