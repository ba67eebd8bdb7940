package com.fendanor.poletwo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi", shadows = Stage.ShadowSurface.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchTest
{
	Stage stage = new Stage();

	@Before
	public void start()
	{
		stage.start();
	}

	@After
	public void stop() throws Exception
	{
		stage.stop();
	}

	@Test
	public void launchShowsTheTitleOverTheStage() throws Exception
	{
		FormView title = stage.form();
		assertEquals(GameScreens.titleScreen, title);
		assertEquals(31, GameData.count);
		assertEquals(1, GameEngine.stats[0]);
		stage.shot("title");
	}
}
