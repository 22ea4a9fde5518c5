/*
 * Routes DressLog messages to a single SLF4J logger named "DaldelinDress". The client initializer
 * installs it as its first startup step.
 */
package daldelin.dress.client;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import daldelin.dress.core.DressLog;

/**
 * Приёмник журнала DaldelinDress поверх SLF4J: уровень 2 — WARN, 3 — ERROR, прочие — INFO.
 */
@Environment(EnvType.CLIENT)
final class Slf4jSink implements DressLog.Sink {

    private static final Logger LOG = LoggerFactory.getLogger("DaldelinDress");

    @Override
    public void log(int level, String msg, Throwable t) {
        // Any level other than WARN or ERROR, including unknown values, is logged as INFO, and the
        // throwable is always passed along.
        switch (level) {
            case DressLog.WARN:
                LOG.warn(msg, t);
                break;
            case DressLog.ERROR:
                LOG.error(msg, t);
                break;
            default:
                LOG.info(msg, t);
                break;
        }
    }
}
