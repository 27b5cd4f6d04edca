/* Shared parts of libeil_publisher: RTMP publishing on librtmp and the AVC sequence header. */
#ifndef EIL_H
#define EIL_H

#include <stdint.h>
#include <librtmp/rtmp.h>

/* Connects to url and opens it for publishing; NULL when that fails. url must outlive the RTMP. */
RTMP *eil_rtmp_open(char *url);
void eil_rtmp_close(RTMP *r);
/* Sends one FLV tag body (type 8 audio, 9 video, 18 script data); non-zero on success. */
int eil_rtmp_send(RTMP *r, int type, uint32_t timestamp, const uint8_t *body, int len);
/* Writes the FLV AVC sequence header body for one SPS and one PPS; returns its length. */
int eil_avc_header(uint8_t *out, const uint8_t *sps, int spsLen, const uint8_t *pps, int ppsLen);
int64_t eil_now_ms(void);

#endif
