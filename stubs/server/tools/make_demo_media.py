#!/usr/bin/env python3
"""Writes the demo publication's plain placeholder media (stand-in server data):

  make_demo_media.py pdf OUT.pdf   two 768x1024 pages with text and link annotations
  make_demo_media.py wav OUT.wav   half a second of silence (8 kHz, 8-bit, mono)
  make_demo_media.py mp4 OUT.mp4   an empty movie: ftyp and moov/mvhd boxes, no tracks
"""
import struct, sys, wave

W, H = 768, 1024

def pdf(out):
    # Each page: (title, lines, links). A link is (x, top, w, h, label, action) in top-down
    # page coordinates; action ('uri', text) or ('page', number).
    pages = [
        ("Fixed Layout - page 1", ["Overlays on this page: image, button, slideshow, web view."],
         [(40, 800, 320, 60, "Go to page 2", ('page', 2)),
          (400, 800, 320, 60, "Open example.com", ('uri', 'https://example.com/'))]),
        ("Fixed Layout - page 2", ["Overlays on this page: video, audio, scrollable frame,",
                                   "image sequence, pan and zoom."],
         [(40, 90, 320, 50, "Back to page 1", ('page', 1)),
          (400, 90, 320, 50, "Open the welcome article", ('uri', 'navto://article/welcome'))]),
    ]
    objs = {}
    n_pages = len(pages)
    # object numbers: 1 catalog, 2 pages, 3 font, then per page: page, content, annots...
    next_id = 4
    page_ids, content_ids, annot_ids = [], [], []
    for title, lines, links in pages:
        page_ids.append(next_id); next_id += 1
        content_ids.append(next_id); next_id += 1
        ids = []
        for _ in links:
            ids.append(next_id); next_id += 1
        annot_ids.append(ids)
    def esc(s):
        return s.replace('\\', '\\\\').replace('(', '\\(').replace(')', '\\)')
    objs[1] = "<< /Type /Catalog /Pages 2 0 R >>"
    objs[2] = "<< /Type /Pages /Kids [%s] /Count %d >>" % (" ".join("%d 0 R" % i for i in page_ids), n_pages)
    objs[3] = "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>"
    for p, (title, lines, links) in enumerate(pages):
        ops = ["0.96 0.96 0.96 rg 0 0 %d %d re f" % (W, H),
               "0.1 0.1 0.1 rg BT /F1 32 Tf 40 %d Td (%s) Tj ET" % (H - 60, esc(title))]
        y = H - 100
        for line in lines:
            ops.append("BT /F1 16 Tf 40 %d Td (%s) Tj ET" % (y, esc(line)))
            y -= 22
        for (x, top, w, h, label, action) in links:
            ops.append("0.12 0.53 0.9 rg %d %d %d %d re f" % (x, H - top - h, w, h))
            ops.append("1 1 1 rg BT /F1 18 Tf %d %d Td (%s) Tj ET" % (x + 12, H - top - h + h // 2 - 6, esc(label)))
        stream = "\n".join(ops)
        objs[content_ids[p]] = "<< /Length %d >>\nstream\n%s\nendstream" % (len(stream), stream)
        for i, (x, top, w, h, label, action) in enumerate(links):
            rect = "[%d %d %d %d]" % (x, H - top - h, x + w, H - top)
            if action[0] == 'uri':
                a = "/A << /S /URI /URI (%s) >>" % esc(action[1])
            else:
                a = "/Dest [%d 0 R /Fit]" % page_ids[action[1] - 1]
            objs[annot_ids[p][i]] = "<< /Type /Annot /Subtype /Link /Rect %s /Border [0 0 0] %s >>" % (rect, a)
        objs[page_ids[p]] = ("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 %d %d] /Resources << /Font << /F1 3 0 R >> >> "
                             "/Contents %d 0 R /Annots [%s] >>") % (W, H, content_ids[p],
                                                                   " ".join("%d 0 R" % i for i in annot_ids[p]))
    data = b"%PDF-1.4\n"
    offsets = {}
    for i in range(1, next_id):
        offsets[i] = len(data)
        data += ("%d 0 obj\n%s\nendobj\n" % (i, objs[i])).encode("latin-1")
    xref = len(data)
    data += ("xref\n0 %d\n0000000000 65535 f \n" % next_id).encode()
    for i in range(1, next_id):
        data += ("%010d 00000 n \n" % offsets[i]).encode()
    data += ("trailer\n<< /Size %d /Root 1 0 R >>\nstartxref\n%d\n%%%%EOF\n" % (next_id, xref)).encode()
    open(out, "wb").write(data)

def wav(out):
    w = wave.open(out, "wb")
    w.setnchannels(1); w.setsampwidth(1); w.setframerate(8000)
    w.writeframes(bytes([128]) * 4000)
    w.close()

def box(kind, payload):
    return struct.pack(">I", 8 + len(payload)) + kind + payload

def mp4(out):
    ftyp = box(b"ftyp", b"isom" + struct.pack(">I", 512) + b"isomiso2mp41")
    matrix = struct.pack(">9I", 0x00010000, 0, 0, 0, 0x00010000, 0, 0, 0, 0x40000000)
    mvhd = box(b"mvhd", struct.pack(">I", 0) + struct.pack(">IIII", 0, 0, 1000, 0)
               + struct.pack(">IH", 0x00010000, 0x0100) + b"\0" * 10 + matrix + b"\0" * 24 + struct.pack(">I", 1))
    open(out, "wb").write(ftyp + box(b"moov", mvhd))

{"pdf": pdf, "wav": wav, "mp4": mp4}[sys.argv[1]](sys.argv[2])
