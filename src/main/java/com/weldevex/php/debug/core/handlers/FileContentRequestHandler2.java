package com.weldevex.php.debug.core.handlers;

import java.util.zip.CRC32;

import org.eclipse.php.internal.debug.core.zend.debugger.messages.DebugMessage;

/**
 * For an engine that can compare copies: when the engine's copy has the size and CRC32 of the
 * IDE's, the answer is status 302 and no content, so the engine keeps its copy.
 */
public class FileContentRequestHandler2 extends FileContentRequestHandler1 {

	protected static final int STATUS_CURRENT = 302;

	protected DebugMessage createResponse(DebugMessage request, byte[] content) {
		if (content != null && request.getInt(2) == content.length) {
			CRC32 crc = new CRC32();
			crc.update(content);
			if (request.getInt(3) == (int) crc.getValue()) {
				return request.response(STATUS_CURRENT, new byte[0]);
			}
		}
		return super.createResponse(request, content);
	}
}
