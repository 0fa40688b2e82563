/*
 * Groups a visual check, a scan response, a timeout flag and a refusal text.
 */
package bg.market.desktop.ui;

import bg.market.desktop.dto.AiDtos;

record Outcome(AiDtos.VisualCheck check, AiDtos.ScanResponse head, boolean timedOut, String refused) {}
