/*
 * Pairs a scan response with a text component named refused.
 */
package bg.market.desktop.ui;

import bg.market.desktop.dto.AiDtos;

record Rechecked(AiDtos.ScanResponse scan, String refused) {}
