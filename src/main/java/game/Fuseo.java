/*
 * Serves as the MIDlet lifecycle entry point. The first startApp creates the GameScreen, shows it
 * and starts its thread. Later calls show it again and resume it. pauseApp clears
 * GameScreen.active, and destroyApp calls shutdown and then clears running.
 */
package game;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.GameScreen;

public class Fuseo extends MIDlet {
	private GameScreen canvas;
	private Display display;
	
	public Fuseo(){
		display = Display.getDisplay(this);
	}
	
	public void startApp(){
		if(canvas == null){
			canvas = new GameScreen(this, display);
			display.setCurrent(canvas);
			canvas.startThread();
		}else{
			display.setCurrent(canvas);
			GameScreen.resume();
		}
	}
	
	public void pauseApp(){
		if(canvas == null)
			return;
		
		GameScreen.active = false;
	}
	
	public void destroyApp(boolean unconditional){
		GameScreen.shutdown();
		GameScreen.running = false;
	}

}
