/*
 * Runs the title screen of a 96x65 display: an animated intro that settles into a three-row menu,
 * followed by two instruction pages, all driven by run(). run() advances a shared tick counter
 * every 20 ms and moves sprites, paint() only draws the current sprite state, and keyPressed()
 * steers the sequence by clearing looping, jumping tick or toggling overlayMode. The three loops
 * in run() execute in order, and each exits only when keyPressed() sets looping to false. Which
 * loop is live is read back from the visibility of the two instruction sprites. The sound choice
 * sits in a static array so other classes can query it through isSoundOn().
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class MenuCanvas extends FullCanvas implements Runnable
{
	/**
	 * Set true when run() starts and false when it ends; paint() draws nothing while it is false.
	 */
	public boolean running=false;
	/**
	 * Cleared by keyPressed() to end whichever of run()'s three loops is active; run() sets it
	 * back to true before starting the next loop.
	 */
	public boolean looping=true;

	public SaveData scoreBoard;
	public Sprite[][] menuSprites;	
	public Sprite arrowSprite;
	public Sprite highScoreBox;
	public Sprite spareSprite;

	public Sprite propelSprite;
	public Sprite cabSprite;
	public Sprite checkersSprite;
	public Sprite highScoreFrame;
	public Sprite cloudSprite;
	public Sprite eyesSprite;
	public Sprite instructionsSprite;
	public Sprite instructions2Sprite;
	public Sprite logoSprite;

//instructions	
	public Sprite cavecabSprite;
	public Sprite clockSprite;
	public Sprite tilesSprite;
	public Sprite pwaveSprite;

	public Sound introSound;

	public int[] cloudX=new int[2];
	public int[] cloudY=new int[2];
	public int[] cloudFrame=new int[2];

	/**
	 * One selected entry per menu row; in row 1, index 0 is the sound-on sprite. It is static so
	 * isSoundOn() works without an instance.
	 */
	public static int[] selectedIndex=new int[3];
	/**
	 * Advanced once per 20 ms pass in run(); it drives every intro animation and is not reset
	 * between the three loops.
	 */
	public int tick;

	public int menuRow;
	public boolean menuReady;
	/**
	 * 0 shows the menu and 1 shows the high-score table in its place; the high-score row toggles
	 * it with XOR.
	 */
	public int overlayMode;
	public boolean visible;

	public Random random;
	public Font font;

	public MenuCanvas(ResourceLoader resources,SaveData saveData,Random random)
	{
		scoreBoard=saveData;
		this.random=random;
//load menu sprites
		font=Font.getFont(Font.FACE_SYSTEM,Font.STYLE_BOLD,Font.SIZE_SMALL);

		propelSprite=resources.getSprite("intro_propel.spr");
		cabSprite=resources.getSprite("intro_cab.spr");

		// Each row holds the alternative sprites for one entry: row 0 high scores, row 1 sound on
		// and off, row 2 start. Only the sprite at selectedIndex of each row is shown.
		menuSprites=new Sprite[3][];
		menuSprites[0]=new Sprite[1];
		menuSprites[1]=new Sprite[2];
		menuSprites[2]=new Sprite[1];
		menuSprites[1][0]=resources.getSprite("menu_sndon.spr");
		menuSprites[1][1]=resources.getSprite("menu_sndoff.spr");
		menuSprites[0][0]=resources.getSprite("menu_highscore.spr");
		menuSprites[2][0]=resources.getSprite("menu_start.spr");

		logoSprite=resources.getSprite("logo.spr");
		logoSprite.setPosition((96-logoSprite.width)/2,2);
		logoSprite.setVisible(false);

		checkersSprite=resources.getSprite("menu_checkers.spr");
		checkersSprite.setPosition(0,25);
		checkersSprite.setVisible(false);

		highScoreFrame=resources.getSprite("menu_highscorebox.spr");

		instructionsSprite=resources.getSprite("instructions.spr");
		instructionsSprite.setVisible(false);
		instructionsSprite.setPosition(0,0);

		instructions2Sprite=resources.getSprite("instructions2.spr");
		instructions2Sprite.setVisible(false);
		instructions2Sprite.setPosition(0,0);

		menuRow=0;
		layoutSprites(menuSprites[0],26);
		layoutSprites(menuSprites[1],36);
		layoutSprites(menuSprites[2],46);

		arrowSprite=resources.getSprite("menu_arrow.spr");
		// Centers the arrow vertically on the selected entry of the current row, one pixel higher,
		// at x = 0.
		arrowSprite.setPosition(0,menuSprites[menuRow][selectedIndex[menuRow]].y+(menuSprites[menuRow][selectedIndex[menuRow]].height>>1)-(arrowSprite.height>>1)-1);
		arrowSprite.setVisible(false);

		// The saved setting picks the sound entry, so load() must come before selectedIndex[1] is
		// read; the other rows start at their first entry.
		saveData.load();
		selectedIndex[0]=0;
		selectedIndex[1]=saveData.getSetting();
		selectedIndex[2]=0;
		menuRow=0;
		highScoreBox=resources.getSprite("menu_highscorebox.spr");
		highScoreBox.setPosition(0,4);
//instructions sprites
		cavecabSprite=resources.getSprite("cavecab.spr");
		clockSprite=resources.getSprite("clock.spr");
		tilesSprite=resources.getSprite("tiles.spr");
		cloudSprite=resources.getSprite("cloud.spr");
		cloudSprite.setPosition(0,0);
		pwaveSprite=resources.getSprite("pwave.spr");
		pwaveSprite.setPosition(76,31);
		eyesSprite=resources.getSprite("eyes.spr");

		for(int i=0;i<cloudX.length;i++)
		{
			// Each cloud starts at a random column and at a height from minus half its height up
			// to 64 minus half its height, so it can overhang the top edge.
			cloudY[i]=Math.abs(random.nextInt())%65-cloudSprite.height/2;
			cloudX[i]=Math.abs(random.nextInt())%96;
			cloudFrame[i]=Math.abs(random.nextInt())%cloudSprite.frameCount;
		}
		Sprite sampleSprite=resources.getSprite("intro.snd");
		introSound=new Sound(sampleSprite.pixels[0],Sound.FORMAT_TONE);
	}

	/**
	 * Hides each sprite and centers it on the 96-pixel width at row yVal; run() shows the selected
	 * ones once the intro has played.
	 */
	private void layoutSprites(Sprite[] sprites,int yVal)
	{
		for(int i=0;i<sprites.length;i++)
		{
			sprites[i].setVisible(false);
			sprites[i].setPosition((96-sprites[i].width)/2,yVal);
		}
	}

	public void setVisible(boolean v)
	{
		visible=v;
		overlayMode=0;
		menuReady=false;
	}

	public void run()
	{
		running=true;
		looping=true;

		instructionsSprite.setVisible(false);
		while(looping)
		{
			// Advances the shared Random once per frame, so the values it yields later depend on
			// how long the menu ran.
			random.nextInt();
			try
			{
				Thread.sleep(20);
			}
			catch(Exception e){}
			// The intro tune starts once, after 25 frames, and only if sound is on.
			if(tick==25)
			{
				if(isSoundOn())
					introSound.play(1);
			}
			// After 90 frames the menu, arrow and checkered backdrop appear; keyPressed() setting
			// tick to 10000 makes this happen on the next pass.
			if(tick>90)
			{
				for(int i=0;i<menuSprites.length;i++)
					menuSprites[i][selectedIndex[i]].setVisible(true);
				arrowSprite.setVisible(true);
				menuReady=true;
				checkersSprite.setVisible(true);
			}

			logoSprite.setVisible(true);
			// The logo slides down one pixel per frame from y = -80 and is held at y = 2 from tick
			// 82 on.
			logoSprite.setPosition((96-logoSprite.width)/2,-80+tick);
			if(logoSprite.y>2)
				logoSprite.setPosition((96-logoSprite.width)/2,2);

			// The propeller rises one pixel per frame from y = height + 60 and stops at the top
			// edge; the cab and eyes are placed relative to it.
			propelSprite.setPosition(((96-propelSprite.width)/2),propelSprite.height-tick+60);
			if(propelSprite.y<0)
				propelSprite.setPosition(((96-propelSprite.width)/2),0);

			cabSprite.setPosition(propelSprite.x,propelSprite.y+propelSprite.height);

			eyesSprite.setPosition(propelSprite.x+2,propelSprite.y+21);
			// Eyes change frame every 16 ticks, cycling through four frames.
			eyesSprite.setFrame((tick>>4)%4);

			for(int i=0;i<cloudX.length;i++)
			{
				int ix=cloudX[i];
				// Cloud i moves 6 + 2i pixels per tick and wraps over 96 + width positions,
				// starting width pixels left of the screen; e.g. a 20-pixel cloud 0 at tick 30 is
				// at 180 % 116 - 20 = 44.
				cloudX[i]=(tick*(6+(i<<1))%(96+cloudSprite.width)-cloudSprite.width);
				// A smaller x than last frame means the cloud wrapped, so it gets a new height
				// between 20 - h/2 and 54 - h/2 and a new frame.
				if(ix>cloudX[i])
				{
					cloudY[i]=(Math.abs(random.nextInt())%35-cloudSprite.height/2)+20;
					cloudFrame[i]=Math.abs(random.nextInt())%cloudSprite.frameCount;
				}
			}

			if(tick>200)
				menuReady=true;
			tick++;
			running=true;
			repaint();
		}
//instructions
		looping=true;

		instructionsSprite.setVisible(true);
		while(looping)
		{
			tilesSprite.setPosition(2,49);
			tilesSprite.setFrame(42);
			// The cab crosses from x = -8 to 103 and restarts every 112 ticks.
			cavecabSprite.setPosition(-8+tick%112,23);
			cavecabSprite.setFrame(tick%cavecabSprite.frameCount);
			clockSprite.setPosition(82,49);
			// The clock follows real time at eight frames per second, repeating every second.
			clockSprite.setFrame((int)((CaveCab.elapsedMillis()*8)/1000%8));
			pwaveSprite.setFrame((tick>>1)%pwaveSprite.frameCount);

			random.nextInt();
			try
			{
				Thread.sleep(20);
			}
			catch(Exception e){}
			repaint();
			tick++;
		}

		looping=true;
		instructionsSprite.setVisible(false);
		instructions2Sprite.setVisible(true);
		while(looping)
		{
			try
			{
				Thread.sleep(20);
			}
			catch(Exception e){}
			repaint();
			tick++;
		}
		running=false;
		instructions2Sprite.setVisible(false);
	}

	/**
	 * Keys are routed by priority: high-score overlay, then the visible instruction page, then the
	 * unfinished intro, then the menu. Each earlier case returns, so a key acts in one place only.
	 */
	public void keyPressed(int keyCode)
	{
		if(overlayMode==1)
		{
			if(keyCode==KEY_SOFTKEY1 || keyCode==KEY_SOFTKEY2)
				overlayMode=0;
			return;
		}

		if(instructionsSprite.visible)
		{
			if(keyCode==KEY_SOFTKEY1)
				looping=false;
			return;
		}

		if(instructions2Sprite.visible)
		{
			if(keyCode==KEY_SOFTKEY1)
				looping=false;
			return;
		}

		if(!menuReady)
		{
			if(keyCode==KEY_SOFTKEY1)
			{
				// Skips the intro: on the next pass the menu appears and the logo and propeller
				// snap to their resting places.
				tick=10000;
				introSound.stop();
			}
			return;
		}

		if(keyCode==KEY_SOFTKEY1)
		{
			if(menuRow==2)
			{
				// Start ends the menu loop, so run() moves on to the first instruction page.
				looping=false;
				introSound.stop();
			}

			if(menuRow==1)
			{
				menuSprites[menuRow][selectedIndex[menuRow]].setVisible(false);
				// Steps the sound choice back with wrap-around; with two entries this toggles
				// between 0 and 1, and the result is saved at once.
				selectedIndex[menuRow]--;
				if(selectedIndex[menuRow]<0)
					selectedIndex[menuRow]=menuSprites[menuRow].length-1;
				menuSprites[menuRow][selectedIndex[menuRow]].setVisible(true);
				scoreBoard.setSetting(selectedIndex[menuRow]);
				scoreBoard.save();
			}

			if(menuRow==0)
				overlayMode^=1;	//show highscores
		}
		if(keyCode==KEY_DOWN_ARROW)
		{
			menuRow++;
			if(menuRow>2)
				menuRow=0;
			arrowSprite.setPosition(0,menuSprites[menuRow][selectedIndex[menuRow]].y+(menuSprites[menuRow][selectedIndex[menuRow]].height>>1)-(arrowSprite.height>>1));
		}
		if(keyCode==KEY_UP_ARROW)
		{
			menuRow--;
			if(menuRow<0)
				menuRow=2;
			arrowSprite.setPosition(0,menuSprites[menuRow][selectedIndex[menuRow]].y+(menuSprites[menuRow][selectedIndex[menuRow]].height>>1)-(arrowSprite.height>>1)-1);
		}
	}

	/**
	 * Sound is on when row 1 selects its first entry, the sound-on sprite.
	 */
	public static boolean isSoundOn()
	{
		if(selectedIndex[1]==0)
			return true;
		return false;
	}

	public void paint(Graphics g)
	{
		// The instruction pages are painted without clearing first; only the menu screen fills the
		// background.
		if(!running)
			return;
		DirectGraphics graphics=DirectUtils.getDirectGraphics(g);
		if(instructionsSprite.visible || instructions2Sprite.visible)
		{
			if(instructionsSprite.visible)
			{
				instructionsSprite.paint(graphics);
				cavecabSprite.paint(graphics);
				clockSprite.paint(graphics);
				tilesSprite.paint(graphics);
				pwaveSprite.paint(graphics);
			}
			else
				instructions2Sprite.paint(graphics);
		}
		else
		{
			g.setColor(0xffffff);
			g.fillRect(0,0,96,65);

			// The one cloud sprite is moved and drawn twice, once behind the cab and once in
			// front, giving two clouds at different depths.
			cloudSprite.setPosition(cloudX[0],cloudY[0]);
			cloudSprite.setFrame(cloudFrame[0]);
			cloudSprite.paint(graphics);

			propelSprite.setFrame(tick%3);
			propelSprite.paint(graphics);
			cabSprite.paint(graphics);
			eyesSprite.paint(graphics);

			cloudSprite.setPosition(cloudX[1],cloudY[1]);
			cloudSprite.setFrame(cloudFrame[1]);
			cloudSprite.paint(graphics);

			logoSprite.paint(graphics);

			if(overlayMode==0)
			{
				checkersSprite.paint(graphics);

				for(int i=0;i<menuSprites.length;i++)
					menuSprites[i][selectedIndex[i]].paint(graphics);
				arrowSprite.paint(graphics);
			}
			else
			{
				highScoreBox.paint(graphics);
				g.setFont(font);
				g.setColor(0);
				for(int i=0;i<3;i++)
				{
					// Scores are right-aligned at x = 85 using the font's string width; rows are
					// 10 pixels apart from y = 26.
					g.drawString(scoreBoard.names[i],10,26+i*10,0);
					g.drawString(scoreBoard.scores[i],85-font.stringWidth(scoreBoard.scores[i]),26+i*10,0);
				}
			}
		}
	}

}
