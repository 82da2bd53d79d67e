/*
 * Reads a text firmware description, either from a file path or from an app asset, into a list of
 * Block segments plus device header values, and reports a ParseResult instead of throwing. load
 * picks the source, parseFile and parseStream open and wrap it, and parseReader walks the lines.
 * '*' lines set file-wide values, '!' lines open or configure the current block, ':' lines append
 * hex bytes to it, and blank or '#' lines close it after checking two running checksums. Once
 * every line is read, each block is checked for length, address alignment and required header
 * values. Parsed blocks pile up in the public list across calls, because load never clears it.
 */
package com.syrovia.data;

import android.content.Context;
import android.text.TextUtils;

import com.syrovia.common.AppGlobals;
import com.syrovia.common.IntRef;
import com.syrovia.common.StringRef;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

public final class FirmwareLoader {
	
	/**
	 * One flashable segment: the PacketData.Segment base holds the bytes added by addData, and
	 * these fields come from '!' lines and are checked after parsing.
	 */
	public static final class Block extends PacketData.Segment {
		
		int romOffset;
		int flashBase;
		int flags; // PostAction bits: 1 RomUpgrade, 2 RebootDevice, 4 SaveManuParam, 8 SaveUserParam
		int contentCrc1;
		int contentCrc2;
		
	};
	
	public static enum ParseResult {
		Success,
		ParamError,
		Exception,
		InvalidFile,
		CrcError;
	};
	
	public final ArrayList<Block> blocks = new ArrayList<Block>();
	public int hardwareVersion;
	private String deviceSeries;
	private String softwareVersion;
	
	public final ParseResult load(Context context, String strFileName) {
		if (TextUtils.isEmpty(strFileName)) return ParseResult.ParamError;
		try {
			context = AppGlobals.getContext();
			// Any '/', '\' or ':' makes the name a file path; a bare name such as "fw.txt" is
			// opened from the APK assets.
			if (StringRef.indexOfAny(strFileName, "/\\:") >= 0) {
				return parseFile(strFileName);
			} else {
				return parseStream(context.getAssets().open(strFileName));
			}
		} catch (Exception e) {
			return ParseResult.Exception;
		}
	}
	
	private ParseResult parseFile(String strFileName) {
		if (TextUtils.isEmpty(strFileName)) return ParseResult.ParamError;
		try {
			return parseStream(new FileInputStream(strFileName));
		} catch (Exception e) {
			return ParseResult.Exception;
		}
	}
	
	private ParseResult parseStream(InputStream stream) {
		if (stream == null) return ParseResult.ParamError;
		// Try-with-resources closes the reader, and with it the underlying stream, even when
		// parsing fails.
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(stream))) {
			return parseReader(reader);
		} catch (Exception e) {
			return ParseResult.Exception;
		}
	}
	
	private ParseResult parseReader(BufferedReader reader) {
		if (reader == null) return ParseResult.ParamError;
		try {
			String line;
			// The same one-byte header and offset arrays go to addData with every ':' line.
			final byte[] header = new byte[] { PacketCodes.HEADER, };
			final byte[] binOffset = new byte[] { (byte)0x88 };
			StringRef key = new StringRef();
			StringRef val = new StringRef();
			Block block = null;
			IntRef contentCrc1 = new IntRef();
			IntRef contentCrc2 = new IntRef();
			int b;
			int i;
			for (; ;) {
				line = reader.readLine();
				if (line == null) break;
				line = line.trim();
				if (line.isEmpty()) {
					// 当前数据块的结束标志
					if (block != null) {
						// A blank line closes the block: the ContentCRC1/2 values from its '!'
						// lines must equal the sums built from its data, else formatError ends the
						// parse as InvalidFile.
						if (block.contentCrc1 != contentCrc1.value
								|| block.contentCrc2 != contentCrc2.value) {
							throw formatError;
						}
						block = null ;
					}
					continue ;
				}
				char ch = line.charAt(0);
				switch (ch) {
				case ':': // HEX数据
					if (block == null) return ParseResult.InvalidFile;
					line = line.substring(1);
					// After the ':' is removed, "0A1B" passes as two bytes, while "0A1" is
					// rejected for its odd length.
					if (line.length() < 4) return ParseResult.InvalidFile;
					if ((line.length() & 1) != 0) return ParseResult.InvalidFile;
					byte[] datas = hexToBytes(line);
					block.addData(header, datas, binOffset);
					for (i = 0; i < datas.length; ++i) {
						b = datas[i] & 0xFF;
						// The index i restarts at 0 on each line, so positions count within a
						// line. For bytes 0x01,0x02, crc1 = 0x01 ^ (0x02<<8) = 0x0201 and crc2 =
						// 1*1 + 2*2 = 5.
						contentCrc1.value ^= b << ((i & 3) << 3);
						contentCrc2.value += b * ((i & 0xFF) + 1);
					}
					break ;
				case '*': // 定义器件名称和版本号等相关信息
					line = line.substring(1);
					// Unknown keys are ignored, but UpgradeVer and UpgradeCRC still go through
					// toInt, so a malformed number there rejects the file.
					if (!StringRef.parseKeyValue(line, key, val)) return ParseResult.InvalidFile;
					if (key.value.equalsIgnoreCase("DeviceSeries")) {
						deviceSeries = val.value;
					} else if (key.value.equalsIgnoreCase("Software")) {
						softwareVersion = val.value;
					} else if (key.value.equalsIgnoreCase("Hardware")) {
						hardwareVersion = toInt(val);
					} else if (key.value.equalsIgnoreCase("UpgradeVer")) {
						toInt(val);
					} else if (key.value.equalsIgnoreCase("UpgradeCRC")) {
						toInt(val);
					}
					break ;
				case '!': // 定义当前数据块的参数信息
					line = line.substring(1);
					if (!StringRef.parseKeyValue(line, key, val)) return ParseResult.InvalidFile;
					// The first '!' line after the file start, a blank line or a '#' line opens a
					// new block and resets both sums; later '!' lines configure that same block.
					if (block == null) {
						block = new Block();
						blocks.add(block);
						contentCrc1.value = contentCrc2.value = 0;
					}
					if (key.value.equalsIgnoreCase("PostAction")) { // 定义后处理
						// "None" clears every bit while the others OR theirs in, so order matters:
						// "RomUpgrade" followed by "None" leaves 0.
						if (val.value.equalsIgnoreCase("None")) {
							block.flags = 0;
						} else if (val.value.equalsIgnoreCase("RomUpgrade")) {
							block.flags |= 1;
						} else if (val.value.equalsIgnoreCase("RebootDevice")) {
							block.flags |= 2;
						} else if (val.value.equalsIgnoreCase("SaveManuParam")) {
							block.flags |= 4;
						} else if (val.value.equalsIgnoreCase("SaveUserParam")) {
							block.flags |= 8;
						}
					} else if (key.value.equalsIgnoreCase("FlashBase")) {
						block.flashBase = toInt(val);
					} else if (key.value.equalsIgnoreCase("FlashLen")) {
						toInt(val);
					} else if (key.value.equalsIgnoreCase("CheckSum1")) {
						toInt(val);
					} else if (key.value.equalsIgnoreCase("CheckSum2")) {
						toInt(val);
					} else if (key.value.equalsIgnoreCase("RomOffset")) {
						block.romOffset = toInt(val);
					} else if (key.value.equalsIgnoreCase("ContentCRC1")) {
						block.contentCrc1 = toInt(val);
					} else if (key.value.equalsIgnoreCase("ContentCRC2")) {
						block.contentCrc2 = toInt(val);
					}
					break ;
				case '#':
					// 当前数据块的无效行，直接进入下一个数据块
					if (block != null) {
						if (block.contentCrc1 != contentCrc1.value
								|| block.contentCrc2 != contentCrc2.value) {
							throw formatError;
						}
						block = null ;
					}
					break ;
				default:
					return ParseResult.InvalidFile;
				}
			}
			// The end of the file closes the last open block with the same checksum check.
			if (block != null) {
				if (block.contentCrc1 != contentCrc1.value
						|| block.contentCrc2 != contentCrc2.value) {
					throw formatError;
				}
				block = null ;
			}
			int count = blocks.size();
			if (count <= 0) return ParseResult.InvalidFile;
			for (i = 0; i < count; ++i) {
				block = blocks.get(i);
				// A block with the RomUpgrade bit needs both DeviceSeries and Software header
				// lines somewhere in the file.
				if ((block.flags & 1) != 0
						&& (TextUtils.isEmpty(deviceSeries)
						|| TextUtils.isEmpty(softwareVersion))) {
					return ParseResult.InvalidFile;
				}
				if (block.getLength() <= 0) return ParseResult.InvalidFile;
				// With a positive RomOffset the base must be exactly 0x4100; otherwise it must be
				// a multiple of 0x1000, so 0x8000 passes and 0x8100 fails.
				if (block.romOffset > 0) {
					if (block.flashBase != 0x4100) return ParseResult.InvalidFile;
				} else {
					if ((block.flashBase & 0xFFF) != 0) return ParseResult.InvalidFile;
				}
			}
		} catch (FormatException e) {
			return ParseResult.InvalidFile;
		} catch (Exception e) {
			return ParseResult.Exception;
		}
		return ParseResult.Success;
	}
	
	static final class FormatException extends Exception { };
	/**
	 * One shared instance is thrown for every format error; it carries no message, and its stack
	 * trace is the one recorded when it was created.
	 */
	private static FormatException formatError = new FormatException();
	
	private static int toInt(Object val) throws FormatException {
		IntRef parsed = IntRef.parse(val);
		// A null result from IntRef.parse is treated as an unparseable value.
		if (parsed == null) throw formatError;
		return parsed.value;
	}
	
	private static byte[] hexToBytes(String strHex) throws FormatException {
		if (TextUtils.isEmpty(strHex)) return new byte[0];
		if ((strHex.length() & 1) != 0) throw formatError;
		try {
			byte[] b = new byte[strHex.length() / 2];
			for (int i = 0; i < b.length; ++i) {
				// The two hex digits at positions 2i and 2i+1 form byte i; "FF" parses to 255 and
				// casts to -1, and a non-hex digit makes parseInt throw, which is rethrown as
				// formatError.
				b[i] = (byte)Integer.parseInt(strHex.substring(i + i, i + i + 2), 16);
			}
			return b;
		} catch (Exception e) {
			throw formatError;
		}
	}
	
};
