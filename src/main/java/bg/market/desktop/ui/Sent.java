/*
 * Pairs a scan response, held as done, with a text called stale.
 */
package bg.market.desktop.ui;

import bg.market.desktop.dto.AiDtos;

record Sent(AiDtos.ScanResponse done, String stale) {}
