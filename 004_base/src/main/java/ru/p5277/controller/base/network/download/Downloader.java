/*
 * Runs as its own thread, pulling one content item in pieces of at most CHUNK_SIZE bytes through
 * DOWNLOAD requests on root_inst.get_wc(). Each piece is appended to a buffer until length bytes
 * are in, then the whole array goes to the subclass's done. On exit the thread always unregisters
 * itself from the communicator.
 */
package ru.p5277.controller.base.network.download;

import calnera.enums.ELogType;

import java.io.ByteArrayOutputStream;

import ru.p5277.common.EContentType;
import ru.p5277.common.EProtocolCode;
import ru.p5277.common.wDict;
import ru.p5277.controller.base.c5277_instance;
import ru.pp.w5277c.wprot.wNumber;
import ru.pp.w5277c.wprot.wObject;
import ru.pp.w5277c.wprot.wPacket;

// Fetches a content (id, length) from the server in chunks (DOWNLOAD requests through the WClient)
public abstract class Downloader extends Thread
{
	public static final int CHUNK_SIZE = 32768;
	public static final int ATTEMPTS = 3;

	protected final c5277_instance root_inst;
	protected final EContentType type;
	protected final long id;
	protected final int length;
	private volatile boolean enabled = true;

	public Downloader(c5277_instance l_root_inst, EContentType l_type, long l_id, int l_length)
	{
		super("Downloader " + l_type + ":" + l_id);
		root_inst = l_root_inst;
		type = l_type;
		id = l_id;
		length = l_length;
	}

	// Called with the whole content once it is in
	protected abstract void done(byte[] l_data) throws Exception;

	@Override
	public void run()
	{
		// With length 0 the loop never runs and done receives an empty array.
		ByteArrayOutputStream content = new ByteArrayOutputStream(length);
		int attempts = 0;

		root_inst.log(ELogType.INF, toString() + ", started, length:" + length);
		try
		{
			while(enabled && content.size() < length)
			{
				try
				{
					// The offset is the byte count received so far, so a short chunk is simply
					// followed from where it ended; for length 70000 the requests are 0/32768,
					// 32768/32768, 65536/4464.
					byte[] chunk = request(content.size(), Math.min(CHUNK_SIZE, length - content.size()));
					content.write(chunk);
					attempts = 0;
				}
				catch(Exception ex)
				{
					root_inst.log(ELogType.ERR, toString() + ", " + ex);
					// A good chunk resets the count, so only three failures in a row end the
					// download; done is then skipped but the finally block still runs.
					if(++attempts >= ATTEMPTS) return;
					Thread.sleep(5000);
				}
			}
			if(enabled)
			{
				root_inst.log(ELogType.INF, toString() + ", done");
				done(content.toByteArray());
			}
		}
		catch(Exception ex)
		{
			root_inst.log(ELogType.ERR, ex);
		}
		finally
		{
			if(null != root_inst.getCommunicator()) root_inst.getCommunicator().remove_downloader(type, this);
		}
	}

	private byte[] request(int l_offset, int l_length) throws Exception
	{
		wPacket request = new wPacket(EProtocolCode.DOWNLOAD);
		wObject body = request.get_body();
		body.add(new wNumber(wDict.SERIAL, root_inst.getConfig().get_serial()));
		body.add(new wNumber(wDict.TYPE_ID, type.get_id()));
		body.add(new wNumber(wDict.ID, id));
		body.add(new wNumber(wDict.OFFSET, l_offset));
		body.add(new wNumber(wDict.LENGTH, l_length));

		wPacket answer = root_inst.get_wc().request(request);
		if(EProtocolCode.OK != EProtocolCode.fromId(answer.get_code()))
		{
			throw new Exception("answer " + EProtocolCode.fromId(answer.get_code()));
		}
		byte[] data = (null == answer.get_body().get(wDict.DATA)) ? null : answer.get_body().get(wDict.DATA).getBytes();
		// An empty chunk would leave the loop without progress, and an oversized one could push
		// content past length.
		if(null == data || 0 == data.length || data.length > l_length)
		{
			throw new Exception("bad chunk at " + l_offset);
		}
		return data;
	}

	public void shutdown()
	{
		// Only a flag: it takes effect after the current request or pause, and done is then
		// skipped.
		enabled = false;
	}
}
