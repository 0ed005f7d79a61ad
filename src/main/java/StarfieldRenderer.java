/*
 * Draws particle effects from a fixed 20-row short table: straight streaks for motion and rising
 * star images. Each draw call first respawns the particles that left the area, then moves them,
 * then draws them, using only the first totalParticles rows, so that count must not exceed 20.
 * Streaks and flakes share the table, and clearParticles zeroes it so the next call respawns every
 * particle.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class StarfieldRenderer
{
	public Random random = new Random();
	public short particles[][] = (short[][])null;
	public Image starImage;


	public StarfieldRenderer()
	{
		particles = new short[20][6];
		starImage = loadImage("other/starlight");
	}

	
	// Particles:
	// 0 - X position (position along the motion for streaks)
	// 1 - Y position (position across the motion for streaks)
	// 2 - Speed / X velocity
	// 3 - Streak length
	// 4 - Y velocity


	private void respawnStreaks(int bandTop, int panelWidth, int panelHeight, boolean isForward, int totalParticles)
	{
		for(byte pCounter = (byte)(totalParticles - 1); pCounter > -1; pCounter--)
		{
			// Speed 0 marks a zeroed particle, so fresh or cleared rows are respawned on the first
			// call.
			if((!isForward && particles[pCounter][0] + particles[pCounter][3] < 0) || (isForward && particles[pCounter][0] > panelWidth) || particles[pCounter][2] == 0)
			{
				// A new streak starts half a panel or more outside the entry side; with width 176
				// moving forward, x lies in -176 to -89.
				particles[pCounter][0] = (short)(randomInt(panelWidth >> 1) + (isForward ? -panelWidth : panelWidth));
				particles[pCounter][1] = (short)(bandTop + randomInt(panelHeight));
				// Speed 20 to 69 and length 40 to 119.
				particles[pCounter][2] = (short)(20 + randomInt(50));
				particles[pCounter][3] = (short)(40 + randomInt(80));
			}
		}
	}

	private void moveStreaks(boolean isForward, int totalParticles)
	{
		for(byte pCounter = (byte)(totalParticles - 1); pCounter > -1; pCounter--)
			particles[pCounter][0] += (isForward ? 1 : -1) * particles[pCounter][2];
	}


	public final void drawStreaks(Graphics g, int bandTop, int panelWidth, int panelHeight, int motionVector, int totalParticles)
	{
		// motionVector values:
		// 1 - Forward
		// 2 - Backward
		// 3 - Downward
		// 4 - Upward

		if(motionVector < 1 || motionVector > 4)
			return;

		// Odd vectors move forward along the axis and even ones backward.
		respawnStreaks(bandTop, panelWidth, panelHeight, (motionVector % 2 != 0), totalParticles);
		moveStreaks((motionVector % 2 != 0), totalParticles);

		for(byte pCounter = (byte)(totalParticles - 1); pCounter > -1; pCounter--)
		{
			// The first half of the particles is drawn lighter; with 20, slots 0 to 9.
			if(pCounter < totalParticles >> 1)
				g.setColor(0x999999);
			else
				g.setColor(0x686868);

			// Vectors 3 and 4 swap the columns, so the streaks run vertically.
			if(motionVector < 3)
				g.drawLine(particles[pCounter][0], particles[pCounter][1], particles[pCounter][0] + particles[pCounter][3], particles[pCounter][1]);
			else
				g.drawLine(particles[pCounter][1], particles[pCounter][0], particles[pCounter][1], particles[pCounter][0] + particles[pCounter][3]);
		}
	}


	private void respawnFlakes(int startX, int panelHeight, int totalParticles)
	{
		for(byte pCounter = (byte)(totalParticles - 1); pCounter > -1; pCounter--)
		{	
			// A flake respawns once it rises to the top edge, and a zeroed row counts as already
			// there.
			if(particles[pCounter][1] <= 0)
			{
				particles[pCounter][3] = (short)randomInt(4);
				// x is random in startX to 175 and y in the bottom panelHeight pixels; horizontal
				// drift is -4 to 4 and upward speed 1 to 4.
				particles[pCounter][0] = (short)(randomInt(176 - startX) + startX);
				particles[pCounter][1] = (short)(208 - randomInt(panelHeight));
				particles[pCounter][2] = (short)(randomInt(9) - 4);
				particles[pCounter][4] = (short)(randomInt(4) + 1);
			}
		}		
	}

	private void updateFlakes(int totalParticles)
	{
		for(byte pCounter = (byte)(totalParticles - 1); pCounter > -1; pCounter--)			 
		{		
			particles[pCounter][0] += particles[pCounter][2];
			
			// Flakes wrap between -10 and 186, so one leaving a side re-enters from the other.
			if(particles[pCounter][0] > 186)
				particles[pCounter][0] = -10;
			else if(particles[pCounter][0] < -10)
				particles[pCounter][0] = 186;
			
			particles[pCounter][1] -= particles[pCounter][4];	
		}		
	}


	public final void drawFlakes(Graphics g, int startX, int panelHeight, int totalParticles)
	{
		respawnFlakes(startX, panelHeight, totalParticles);
		updateFlakes(totalParticles);

		for(byte pCounter = (byte)(totalParticles - 1); pCounter > -1; pCounter--)
			g.drawImage(starImage, particles[pCounter][0], particles[pCounter][1], Graphics.TOP | Graphics.HCENTER);
	}		


	public final int randomInt(int max)
	{
		// Masking the sign bit keeps the result in 0 to max-1; max must be positive, and 0 throws
		// ArithmeticException.
		return (random.nextInt() & 0x7fffffff) % max;
	}


	public final Image loadImage(String fileName)
	{
		try
		{
			// Builds a path such as "/other/starlight.png" and returns null if loading fails.
			return Image.createImage(new StringBuffer().append("/").append(fileName).append(".png").toString());
		}
		catch(Exception e)
		{
			return null;
		}
	}


	public final void clearParticles()
	{
		for(byte pCounter = (byte)(particles.length - 1); pCounter > -1; pCounter--)
			for(byte cCounter = (byte)(particles[pCounter].length - 1); cCounter > -1; cCounter--)
				particles[pCounter][cCounter] = 0;
	}	
}
