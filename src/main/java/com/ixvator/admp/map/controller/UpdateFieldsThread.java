/*
 * A background thread that loads agro fields through DBProvider and stores them in the model's
 * AGRO_FIELDS parameter.
 */
package com.ixvator.admp.map.controller;

import com.ixvator.admp.map.MModel;
import com.ixvator.admp.util.DBProvider;

public class UpdateFieldsThread extends Thread
{
	private MModel	model;
	
	public UpdateFieldsThread(MModel model)
	{
		this.model = model;
	}
	
	@Override
	public void run()
	{
		model.setParam(MModel.Param.AGRO_FIELDS, DBProvider.getAgroFields(), true);
	}
}
