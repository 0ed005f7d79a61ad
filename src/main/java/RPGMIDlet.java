/*
 * Entry point that creates the game canvas, makes it the current display and starts its loop from
 * the constructor, leaving startApp and pauseApp empty.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class RPGMIDlet extends MIDlet 
{
	private GameScreen canvas = new GameScreen(this);


	public RPGMIDlet() 
	{
		Display.getDisplay(this).setCurrent(canvas);
		canvas.startLoop();
	}	
	
	
	public final void startApp() {}
	public final void pauseApp() {}

	
	/**
	 * Asks the canvas to show its exit prompt before telling the platform the MIDlet is destroyed.
	 */
	public final void destroyApp(boolean unconditional) 
	{
		if(canvas != null)
			canvas.showExitPrompt();
		
		notifyDestroyed();
	}
	
	
	/**
	 * opType 0 and 1 open fixed portal pages, with 0 adding the Term application property; 2 opens
	 * gameUrl; other values do nothing. Any failure ends the app.
	 */
	public final void wap(int opType, String gameUrl, String title) 
	{
		try 
		{
			if(opType == 0)
			{
				platformRequest("http://portal.example/g/s?" + "aid=g_cp_adver" + "&brand=Nokia" + "&series=" + getAppProperty("Term"));
			}
			else if(opType == 1)
				platformRequest("http://portal.example/g/s?aid=g_arenaIndex&cid=gamefile");
			else if(opType == 2) 
				platformRequest(gameUrl);
		} 
		catch(Exception e) 
		{
			e.printStackTrace();
			destroyApp(true);
		}
	}
}
