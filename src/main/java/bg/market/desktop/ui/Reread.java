/*
 * Groups a scan response, a timeout flag and a refusal text.
 */
package bg.market.desktop.ui;

import bg.market.desktop.dto.AiDtos;

record Reread(AiDtos.ScanResponse scan, boolean timedOut, String refused) {}
