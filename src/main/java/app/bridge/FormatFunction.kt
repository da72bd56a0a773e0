package app.bridge

/**
 * 결과 출력 및 문자열 변환을 처리하는 함수 클래스
 * - 자동 인증 로그인 결과 출력
 * - 게시글을 "제목@@@내용" 문자열로 변환
 * - Map 항목을 "키:값" 문자열로 변환
 */
class FormatFunction(val kind: Int) : (Any?) -> Any? {

    /**
     * Shared instances let callers reuse one function per kind. Kinds 2 and 3 produce identical
     * output.
     */
    companion object {
        val LOGIN_STATUS = FormatFunction(0)
        val POST_SUMMARY = FormatFunction(1)
        val ENTRY_SUMMARY = FormatFunction(2)
        val ENTRY_SUMMARY_ALT = FormatFunction(3)

    }

    override fun invoke(p1: Any?): Any {
        when (kind) {
            0 -> {
                val isLoggedIn = p1 as Boolean
                println(if (isLoggedIn) "자동 인증 로그인 성공!" else "자동 인증 로그인 실패!")
            }
            1 -> {
                val post = p1 as Post
                // Title "t" and content "c" give "t@@@c". A title containing "@@@" makes the
                // separator ambiguous.
                return "${post.title}@@@${post.content}"
            }
            2 -> {
                // The generic cast is unchecked. Anything that is not a Map.Entry throws, but
                // other key or value types pass through string templates.
                val entry = p1 as Map.Entry<String, Int>
                return "${entry.key}:${entry.value}"
            }
            else -> {
                val entry = p1 as Map.Entry<String, Int>
                return "${entry.key}:${entry.value}"
            }
        }

        return Unit
    }
}
