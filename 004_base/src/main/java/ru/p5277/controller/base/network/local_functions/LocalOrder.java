/*
 * Handles a request whose body describes an order. A request without a session id is refused with
 * INVALID_SESSION. Otherwise it builds an Order from the body, logs it, executes it, and answers
 * OK, or FAULT if anything throws.
 */
package ru.p5277.controller.base.network.local_functions;

import calnera.enums.ELogType;

import ru.p5277.common.EProtocolCode;
import ru.p5277.controller.base.c5277_instance;
import ru.p5277.controller.base.local.orders.Order;
import ru.pp.w5277c.wprot.wPacket;

/**
 * Executes an order taken from the request packet body.
 */
public class LocalOrder extends Function
{
    public LocalOrder(c5277_instance l_root_inst, wPacket l_reqv_packet, String l_remote_addr)
    {
      super(l_root_inst,l_reqv_packet,l_remote_addr);
    }

    public wPacket parse() throws Exception
    {
        if(null == sessionId)
            return new wPacket(EProtocolCode.INVALID_SESSION);

        wPacket result=new wPacket(EProtocolCode.OK);

        try
        {
          Order order=Order.get_order(rootInst,reqvPacket.get_body());
          // A null order is not an error: nothing runs and the reply stays OK.
          if(null!=order)
          {
            rootInst.log("Executing "+order.toString());
            order.exec();
          }
        }
        catch(Exception ex)
        {
          rootInst.log(ELogType.ERR,ex);
          // Any exception from building or executing the order is logged and turns the reply into
          // FAULT.
          result=new wPacket(EProtocolCode.FAULT);
        }
        return result;
    }
}
