#include <stdlib.h>
#include <string.h>
#include <time.h>

#include "eil.h"

RTMP *eil_rtmp_open(char *url)
{
    RTMP *r = RTMP_Alloc();
    if (!r)
        return NULL;
    RTMP_Init(r);
    if (!RTMP_SetupURL(r, url)) {
        RTMP_Free(r);
        return NULL;
    }
    RTMP_EnableWrite(r);
    if (!RTMP_Connect(r, NULL) || !RTMP_ConnectStream(r, 0)) {
        eil_rtmp_close(r);
        return NULL;
    }
    return r;
}

void eil_rtmp_close(RTMP *r)
{
    RTMP_Close(r);
    RTMP_Free(r);
}

int eil_rtmp_send(RTMP *r, int type, uint32_t timestamp, const uint8_t *body, int len)
{
    RTMPPacket packet;
    RTMPPacket_Reset(&packet);
    if (!RTMPPacket_Alloc(&packet, len))
        return 0;
    memcpy(packet.m_body, body, len);
    packet.m_packetType = type;
    packet.m_nChannel = type == RTMP_PACKET_TYPE_AUDIO ? 0x05 : 0x04;
    packet.m_headerType = RTMP_PACKET_SIZE_LARGE;
    packet.m_nTimeStamp = timestamp;
    packet.m_hasAbsTimestamp = 1;
    packet.m_nInfoField2 = r->m_stream_id;
    packet.m_nBodySize = len;
    int ok = RTMP_IsConnected(r) && RTMP_SendPacket(r, &packet, 0);
    RTMPPacket_Free(&packet);
    return ok;
}

int eil_avc_header(uint8_t *out, const uint8_t *sps, int spsLen, const uint8_t *pps, int ppsLen)
{
    uint8_t *p = out;
    *p++ = 0x17;             /* key frame, AVC */
    *p++ = 0x00;             /* sequence header */
    *p++ = 0; *p++ = 0; *p++ = 0;
    *p++ = 0x01;             /* configurationVersion */
    *p++ = sps[1];           /* profile, compatibility, level */
    *p++ = sps[2];
    *p++ = sps[3];
    *p++ = 0xFF;             /* 4-byte NAL unit lengths */
    *p++ = 0xE1;             /* one SPS */
    *p++ = spsLen >> 8; *p++ = spsLen & 0xFF;
    memcpy(p, sps, spsLen); p += spsLen;
    *p++ = 0x01;             /* one PPS */
    *p++ = ppsLen >> 8; *p++ = ppsLen & 0xFF;
    memcpy(p, pps, ppsLen); p += ppsLen;
    return p - out;
}

int64_t eil_now_ms(void)
{
    struct timespec ts;
    clock_gettime(CLOCK_MONOTONIC, &ts);
    return (int64_t)ts.tv_sec * 1000 + ts.tv_nsec / 1000000;
}
