/*
 * Checks CommandsContainer. Commands added to it are held until removed, and each is queued for
 * polling at most once. Removal keeps commands that still have no result. Cancelling a channel
 * ends its commands with false and stops its scheduled end task. Each test builds its own
 * container on a fresh c5277_instance.
 */
package ru.p5277.controller.base.local.commands;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import calnera.enums.ECommandSource;
import calnera.enums.ECommandType;

import java.util.List;
import java.util.TimerTask;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import ru.p5277.controller.base.c5277_instance;

class CommandsContainerTest
{
	/**
	 * Commands differ only by channel; the other constructor arguments are fixed, and the tests
	 * compare commands by identity.
	 */
	private static Command command(int l_channel)
	{
		return new Command(null, ECommandSource.CLIENT, ECommandType.TURN_ON, 7, l_channel, null, 0);
	}

	@Test
	void pending_commands_run_in_order_once_and_stay_held_until_reported() throws Exception
	{
		CommandsContainer cc = new CommandsContainer(new c5277_instance());
		Command c1 = command(1), c2 = command(2), by_device = command(3);
		cc.add(c1);
		cc.add(c2, true);
		cc.add(c1);                 // held once, queued once
		cc.add(by_device, false);   // held only

		// Polling follows the first queuing order. The second add of c1 did not queue it again,
		// and by_device was never queued, so the third poll returns null.
		assertSame(c1, cc.poll());
		assertSame(c2, cc.poll());
		assertNull(cc.poll());
		assertEquals(3, cc.get_commands_copy().size());
		assertNull(c1.get_result()); // pending until its executor sets the result

		c1.set_result(true);
		cc.add(c2);                 // queued again before the report
		// The test expects c1, which now has a result, to leave the container. c2, still pending,
		// stays both held and queued.
		cc.remove_commands(List.of(c1, c2));
		assertEquals(List.of(c2, by_device), cc.get_commands_copy());
		assertSame(c2, cc.poll());
	}

	@Test
	void cancel_ends_the_channel_with_false_and_drops_its_timer() throws Exception
	{
		CommandsContainer cc = new CommandsContainer(new c5277_instance());
		Command c1 = command(1), c2 = command(2);
		cc.add(c1);
		cc.add(c2);
		CountDownLatch begun = new CountDownLatch(1);
		CountDownLatch ended = new CountDownLatch(1);
		cc.add_schedule_task(1, task(begun), 50, task(ended), 200);

		assertTrue(begun.await(2, TimeUnit.SECONDS));
		// Cancelling channel 1 after its begin task has run sets c1's result to false. It also
		// takes c1 out of the queue, so c2 polls next, and it cancels the end task due at 200 ms,
		// which the 400 ms wait confirms.
		cc.cancel(1);
		assertFalse(c1.get_result());
		assertNull(c2.get_result());
		assertSame(c2, cc.poll());
		assertFalse(ended.await(400, TimeUnit.MILLISECONDS));

		cc.shutdown();              // usable afterwards by the device that takes it over
		CountDownLatch again = new CountDownLatch(1);
		cc.add_schedule_task(2, task(again), 10, null, 0);
		assertTrue(again.await(2, TimeUnit.SECONDS));
	}

	private static TimerTask task(CountDownLatch l_latch)
	{
		return new TimerTask()
		{
			@Override
			public void run()
			{
				l_latch.countDown();
			}
		};
	}
}
