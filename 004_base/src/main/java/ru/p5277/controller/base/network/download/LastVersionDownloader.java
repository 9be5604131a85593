package ru.p5277.controller.base.network.download;

import ru.p5277.common.EContentType;
import ru.p5277.controller.base.c5277_instance;

// The controller's new build: stored through the Loader, then the controller exits with EXIT_STATUS_UPDATE
public class LastVersionDownloader extends Downloader
{
	public static final String FILEMASK = "c5277";

	public LastVersionDownloader(c5277_instance l_root_inst, Long l_id, Integer l_length)
	{
		super(l_root_inst, EContentType.LAST_VERSION, l_id, l_length);
	}

	@Override
	protected void done(byte[] l_data) throws Exception
	{
		root_inst.get_loader().put_class(EContentType.LAST_VERSION, FILEMASK, l_data);
		root_inst.shutdown(c5277_instance.EXIT_STATUS_UPDATE);
	}
}
