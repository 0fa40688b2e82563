/*
 * Pairs a byte array with a scan response in one immutable value.
 */
package bg.market.desktop.ui;

import bg.market.desktop.dto.AiDtos;

record Read(byte[] bytes, AiDtos.ScanResponse scan) {}
