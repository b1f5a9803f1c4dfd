/*
 * Passes the raw DB_CLI value to a ChargingThread, without the number formatting the other scripts
 * apply, and runs it on a new thread. No channel variable is set.
 */
package com.zalnevia.script;

import com.dalteria.helper.common.AbstractBaseAgiScript;
import com.zalnevia.common.ChargingThread;

import org.apache.log4j.Logger;
import org.asteriskjava.fastagi.AgiChannel;
import org.asteriskjava.fastagi.AgiException;
import org.asteriskjava.fastagi.AgiRequest;

public class Charging extends AbstractBaseAgiScript
{

    private static final Logger log = Logger.getLogger(Charging.class);

    @Override
    public void service(AgiRequest request, AgiChannel channel) throws AgiException
    {


        log.debug("============================start "
                + Thread.currentThread().getId() + " ============================");
        String cellno = channel.getVariable("DB_CLI");
        ChargingThread chargingThread = new ChargingThread(cellno);
        Thread t = new Thread(chargingThread);
        // service returns straight after start and does not wait for the charge or see its
        // outcome.
        t.start();
        log.debug("============================end "
                + Thread.currentThread().getId() + " ============================");



    }
}
