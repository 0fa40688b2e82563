/*
 * Pairs a scan response, held as head, with a file system path.
 */
package bg.market.desktop.ui;

import bg.market.desktop.dto.AiDtos;

import java.nio.file.Path;

record Filed(AiDtos.ScanResponse head, Path path) {}
