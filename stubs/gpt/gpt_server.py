#!/usr/bin/env python3
"""Stand-in for the GPT chat-completions server (no model can be had here).

Answers POST /v1/chat/completions on this machine only, in the JSON that RequestGptReply sends and
reads. The answer is computed from the user's words: asked for the JSON of GPTHelper, it gives the
intent (from words such as 약/medicine, 일정/schedule, 도와/help, 음악/music), a spoken reply built
from the text and whether the user must confirm; asked anything else, it replies in plain text.
Run: python3 stubs/gpt/gpt_server.py [port]   (default 8089, listens on 127.0.0.1)
"""
import json
import sys
import time
from http.server import BaseHTTPRequestHandler, HTTPServer

INTENTS = [
    ("MedicationManagement", ("약", "medicine", "pill"), "복약"),
    ("ScheduleManagement", ("일정", "schedule", "appointment"), "일정"),
    ("EmergencyHelp", ("도와", "help", "아파", "emergency"), "도움 요청"),
    ("RecommendMusic", ("음악", "music", "song", "노래"), "음악"),
]
ACTIONS = ("추가", "등록", "알려", "remind", "add", "set", "전화", "call")


def answer(prompt):
    if "detect_intents" not in prompt:
        return "'%s'라고 하셨군요. 무엇을 도와드릴까요?" % prompt.strip()
    text = prompt.rsplit("User:", 1)[-1].strip()
    lower = text.lower()
    intent, topic = "General", None
    for name, words, label in INTENTS:
        if any(w in lower for w in words):
            intent, topic = name, label
            break
    confirm = topic is not None and any(w in lower for w in ACTIONS)
    if topic is None:
        speech = "'%s'라고 하셨군요." % text
    elif confirm:
        speech = "%s: '%s' 진행할까요?" % (topic, text)
    else:
        speech = "%s 화면으로 이동합니다: '%s'" % (topic, text)
    return json.dumps({"detect_intents": intent, "speech": speech,
                       "needs_confirmation": "true" if confirm else "false"}, ensure_ascii=False)


class Handler(BaseHTTPRequestHandler):
    def do_POST(self):
        if self.path != "/v1/chat/completions":
            self.send_error(404)
            return
        request = json.loads(self.rfile.read(int(self.headers.get("Content-Length", 0))))
        prompt = [m["content"] for m in request.get("messages", []) if m.get("role") == "user"][-1]
        body = json.dumps({
            "id": "chatcmpl-%d" % int(time.time() * 1000), "object": "chat.completion",
            "model": request.get("model", ""),
            "choices": [{"index": 0, "finish_reason": "stop",
                         "message": {"role": "assistant", "content": answer(prompt)}}],
        }, ensure_ascii=False).encode()
        self.send_response(200)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)


if __name__ == "__main__":
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8089
    print("GPT stand-in on http://127.0.0.1:%d/v1/chat/completions" % port, flush=True)
    HTTPServer(("127.0.0.1", port), Handler).serve_forever()
