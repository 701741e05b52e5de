/*
 * mcuupdate.c - stand-in for the debugger vendor's native library "mcuupdate".
 *
 * The real device library (and the WCH-Link hardware it drives) is not available
 * here. This file acts as one WCH-Link (link id 2, firmware version 30) that starts
 * in RISC-V (RV) mode, with one chip attached whose 1 MiB flash is kept in memory.
 * It exports the functions of IntfDownloadLinux in DownloadCommandLinux.java that
 * the plug-in calls; JNA binds a function only when it is called
 * (JNA: boolean -> int, ByteByReference -> unsigned char*, String -> const char*).
 * All results come from the state below; nothing touches USB.
 *
 * Build: gcc -std=c99 -Wall -Wextra -O2 -shared -fPIC -o libmcuupdate.so mcuupdate.c
 */
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <ctype.h>

#define EXPORT __attribute__((visibility("default")))

enum { MODE_RV = 0, MODE_DAP = 1, MODE_IAP = 2 };
enum { OK = 0, ERR_NO_LINK = 2, RP_ON = 3, RP_OFF = 4, ERR_VERIFY = 107,
       ERR_NO_MEMGROUP = 120, ERR_MEMINDEX = 121, ERR_PROTECTED = 122,
       ERR_VERFILE = 148, ERR_LINK = 10001, ERR_FILE = 10002 };
enum { OPT_RESET = 0x01, OPT_VERIFY = 0x02, OPT_PROGRAM = 0x04, OPT_ERASE = 0x08 };

#define LINK_ID     2
#define FW_VERSION  30
#define VER_KEY     "CH32V307Ver"
#define FLASH_SIZE  (1024u * 1024u)
#define FLASH_BASE  0x08000000u

/* ---- state ---- */
static int link_mode = MODE_RV, rv_open, dap_open;
static int target_chip, target_comm;
static int read_protected, mem_index;
static unsigned char flash[FLASH_SIZE];
static unsigned long flash_written;          /* highest programmed offset + 1 */
static int flash_ready;                      /* flash initialised to 0xFF */
static unsigned char img[FLASH_SIZE], img_set[FLASH_SIZE];  /* loaded image */

static void flash_init(void)
{
    if (!flash_ready) { memset(flash, 0xFF, sizeof flash); flash_ready = 1; }
}

static void flash_erase(void)
{
    memset(flash, 0xFF, sizeof flash);
    flash_ready = 1;
    flash_written = 0;
}

static unsigned long base_of(unsigned long addr) { return addr >= FLASH_BASE ? FLASH_BASE : 0; }

/* memory-allocation groups: returns group number and option count, 0 if none */
static int mem_group(int chip, int *options)
{
    if (chip == 6) { *options = 4; return 1; }
    if (chip == 5) { *options = 3; return 2; }
    *options = 0;
    return 0;
}

static void report_link(unsigned char *type, unsigned char *mode)
{
    if (type) *type = LINK_ID;
    if (mode) *mode = (unsigned char)link_mode;
}

/* ---- image loading ---- */
static int put_byte(unsigned long addr, unsigned char b)
{
    unsigned long off = addr - base_of(addr);
    if (off >= FLASH_SIZE) return -1;
    img[off] = b;
    img_set[off] = 1;
    return 0;
}

static int hexval(const char *s)
{
    int v = 0;
    for (int i = 0; i < 2; i++) {
        int c = (unsigned char)s[i];
        if (!isxdigit(c)) return -1;
        v = v * 16 + (isdigit(c) ? c - '0' : tolower(c) - 'a' + 10);
    }
    return v;
}

static int load_hex(FILE *f)
{
    char line[600];
    unsigned long upper = 0;
    while (fgets(line, sizeof line, f)) {
        size_t n = strlen(line);
        if (n == sizeof line - 1 && line[n - 1] != '\n') return -1;   /* line too long */
        while (n > 0 && isspace((unsigned char)line[n - 1])) line[--n] = '\0';
        if (n == 0) continue;
        size_t cnt = (n - 1) / 2;
        unsigned char rec[260];
        if (line[0] != ':' || n < 11 || (n - 1) % 2 != 0 || cnt > sizeof rec) return -1;
        unsigned sum = 0;
        for (size_t i = 0; i < cnt; i++) {
            int v = hexval(line + 1 + 2 * i);
            if (v < 0) return -1;
            rec[i] = (unsigned char)v;
            sum += (unsigned)v;
        }
        if (cnt != (size_t)rec[0] + 5 || (sum & 0xFF) != 0) return -1;
        unsigned len = rec[0], off16 = ((unsigned)rec[1] << 8) | rec[2], type = rec[3];
        switch (type) {
        case 0x00:
            for (unsigned i = 0; i < len; i++)
                if (put_byte(upper + off16 + i, rec[4 + i]) != 0) return -1;
            break;
        case 0x01: return 0;
        case 0x02:
            if (len != 2) return -1;
            upper = (((unsigned long)rec[4] << 8) | rec[5]) << 4;
            break;
        case 0x04:
            if (len != 2) return -1;
            upper = (((unsigned long)rec[4] << 8) | rec[5]) << 16;
            break;
        case 0x03: case 0x05: break;         /* start address records: no flash content */
        default: return -1;
        }
    }
    return ferror(f) ? -1 : 0;
}

static int load_bin(FILE *f, unsigned long base)
{
    unsigned char buf[4096];
    unsigned long off = 0;
    size_t n;
    while ((n = fread(buf, 1, sizeof buf, f)) > 0) {
        for (size_t i = 0; i < n; i++, off++)
            if (put_byte(base + off, buf[i]) != 0) return -1;
    }
    return ferror(f) ? -1 : 0;
}

static int ends_with_hex(const char *name, size_t len)
{
    if (len < 4) return 0;
    return strncmp(name + len - 4, ".hex", 4) == 0 || strncmp(name + len - 4, ".HEX", 4) == 0;
}

/* Load the ';'-separated file list into img/img_set. Returns the number of files or -1. */
static int load_image(const char *files, int addr_sel)
{
    memset(img_set, 0, sizeof img_set);
    if (!files) return 0;
    unsigned long base = base_of((unsigned long)(unsigned)addr_sel);
    int count = 0;
    const char *p = files;
    while (*p) {
        const char *end = strchr(p, ';');
        size_t len = end ? (size_t)(end - p) : strlen(p);
        if (len > 0) {
            char *name = malloc(len + 1);
            if (!name) return -1;
            memcpy(name, p, len);
            name[len] = '\0';
            FILE *f = fopen(name, "rb");
            int rc = -1;
            if (f) {
                rc = ends_with_hex(name, len) ? load_hex(f) : load_bin(f, base);
                fclose(f);
            }
            free(name);
            if (rc != 0) return -1;
            count++;
        }
        if (!end) break;
        p = end + 1;
    }
    return count;
}

/* erase / program / verify / reset on the attached chip */
static int flash_operation(int opt, int addr_sel, const char *files)
{
    flash_init();
    int n = load_image(files, addr_sel);
    if (n < 0 || (n == 0 && (opt & (OPT_PROGRAM | OPT_VERIFY)))) return ERR_FILE;
    if (opt & OPT_ERASE) flash_erase();
    if (opt & OPT_PROGRAM) {
        if (read_protected && !(opt & OPT_ERASE)) return ERR_PROTECTED;
        for (unsigned long i = 0; i < FLASH_SIZE; i++)
            if (img_set[i]) { flash[i] = img[i]; if (i + 1 > flash_written) flash_written = i + 1; }
    }
    if (opt & OPT_VERIFY) {
        for (unsigned long i = 0; i < FLASH_SIZE; i++)
            if (img_set[i] && flash[i] != img[i]) return ERR_VERIFY;
    }
    return OK;   /* OPT_RESET: nothing to do; 0x10 (SDI printf) ignored */
}

/* ---- link management ---- */
EXPORT int McuCompiler_SetTargetChip(int chipType, int commMode)
{ target_chip = chipType; target_comm = commMode; return OK; }

EXPORT int McuCompiler_OpenDevice(void)
{ if (link_mode != MODE_RV) return ERR_NO_LINK; rv_open = 1; return OK; }
EXPORT int McuCompiler_CloseDevice(void) { rv_open = 0; return OK; }
EXPORT int McuCompiler_OptEnd(void) { rv_open = 0; return OK; }

EXPORT int McuCompiler_GetDeviceVersion(unsigned char *linkType, unsigned char *linkMode)
{ report_link(linkType, linkMode); return FW_VERSION; }
EXPORT int McuCompiler_GetDeviceVersion_DAP(unsigned char *linkType, unsigned char *linkMode)
{ report_link(linkType, linkMode); return FW_VERSION; }

static int compare_version(const char *path, unsigned char *type, unsigned char *mode)
{
    report_link(type, mode);
    FILE *f = path ? fopen(path, "r") : NULL;
    if (!f) return ERR_VERFILE;
    char line[512];
    int found = -1;
    size_t klen = strlen(VER_KEY);
    while (found < 0 && fgets(line, sizeof line, f)) {
        if (strncmp(line, VER_KEY, klen) == 0 && line[klen] != '\0'
            && isdigit((unsigned char)line[klen + 1]) && isdigit((unsigned char)line[klen + 2]))
            found = (line[klen + 1] - '0') * 10 + (line[klen + 2] - '0');
    }
    fclose(f);
    if (found < 0) return ERR_VERFILE;
    return found > FW_VERSION ? 1 : 0;
}

EXPORT int McuCompiler_CompareVersion(const char *versionFileName, unsigned char *linkType, unsigned char *linkMode)
{ if (!rv_open) return ERR_NO_LINK; return compare_version(versionFileName, linkType, linkMode); }
EXPORT int McuCompiler_CompareVersion_DAP(const char *versionFileName, unsigned char *linkType, unsigned char *linkMode)
{ if (!dap_open) return ERR_NO_LINK; return compare_version(versionFileName, linkType, linkMode); }

EXPORT int McuCompiler_SetTwolineLowSpeed(int chipType, int clkSpeed)
{ (void)chipType; (void)clkSpeed; return OK; }

/* this link never runs in ARM-HID mode */
EXPORT int McuCompiler_SearchArmLink(void) { return ERR_NO_LINK; }
EXPORT int McuCompiler_SearchAndSetArmLink(void) { return ERR_NO_LINK; }
EXPORT int McuCompiler_CompareARMVersion(const char *verfileName) { (void)verfileName; return ERR_NO_LINK; }
EXPORT int McuCompiler_ChangeArmToRvLink(void) { return ERR_NO_LINK; }
EXPORT int McuCompiler_ChangeHIDToIAP(void) { return ERR_NO_LINK; }
EXPORT int McuCompiler_CloseArmLink(void) { return OK; }

EXPORT int McuCompiler_OpenDevice_DAP(void)
{ if (link_mode != MODE_DAP) return ERR_NO_LINK; dap_open = 1; return OK; }
EXPORT int McuCompiler_CloseDevice_DAP(void) { dap_open = 0; return OK; }

EXPORT int McuCompiler_SetArmFlag(void)
{ if (!rv_open) return ERR_NO_LINK; link_mode = MODE_DAP; rv_open = 0; return OK; }
EXPORT int McuCompiler_SetDeviceToRV_DAP(void)
{ if (!dap_open) return ERR_NO_LINK; link_mode = MODE_RV; dap_open = 0; return OK; }
EXPORT int McuCompiler_SetIAPMode(void)
{ if (!rv_open) return ERR_NO_LINK; link_mode = MODE_IAP; rv_open = 0; return OK; }
EXPORT int McuCompiler_SetDeviceToIAP_DAP(void)
{ if (!dap_open) return ERR_NO_LINK; link_mode = MODE_IAP; dap_open = 0; return OK; }
EXPORT int McuCompiler_GetIAPType(void) { return link_mode == MODE_IAP ? (0x100 | LINK_ID) : 0; }
EXPORT int McuCompiler_GetDeviceMode(void) { return link_mode; }

EXPORT int McuCompiler_Update(const char *dataFilePath, int bJudgeMod)
{
    if (link_mode != MODE_IAP) return ERR_NO_LINK;
    if (bJudgeMod) return OK;                      /* IAP session present */
    FILE *f = dataFilePath ? fopen(dataFilePath, "rb") : NULL;
    if (!f) return ERR_FILE;
    unsigned char buf[4096];
    size_t n, total = 0;
    while ((n = fread(buf, 1, sizeof buf, f)) > 0) total += n;
    int bad = ferror(f) || total == 0;
    fclose(f);
    if (bad) return ERR_FILE;
    link_mode = MODE_RV;                           /* link restarts with the new firmware */
    return OK;
}

/* ---- MRSFunc_*: each call opens and closes the link itself ---- */
#define NEED_MODE(m) do { (void)chipType; (void)clkSpeed; if (link_mode != (m)) return ERR_LINK; } while (0)

static int query_rp(void) { return read_protected ? RP_ON : RP_OFF; }
static int enable_rp(void) { read_protected = 1; return OK; }
static int disable_rp(void) { read_protected = 0; flash_erase(); return OK; }

static int get_mem(int chip)
{
    int opts, g = mem_group(chip, &opts);
    return g ? g * 10 + mem_index : ERR_NO_MEMGROUP;
}

static int set_mem(int chip, int index)
{
    int opts, g = mem_group(chip, &opts);
    if (!g) return ERR_NO_MEMGROUP;
    if (index < 0 || index >= opts) return ERR_MEMINDEX;
    mem_index = index;
    return OK;
}

EXPORT int MRSFunc_QueryRProtect(int chipType, int clkSpeed) { NEED_MODE(MODE_RV); return query_rp(); }
EXPORT int MRSFunc_QueryRProtect_DAP(int chipType, int clkSpeed) { NEED_MODE(MODE_DAP); return query_rp(); }
EXPORT int MRSFunc_EnableRProtect(int chipType, int clkSpeed) { NEED_MODE(MODE_RV); return enable_rp(); }
EXPORT int MRSFunc_EnableRProtect_DAP(int chipType, int clkSpeed) { NEED_MODE(MODE_DAP); return enable_rp(); }
EXPORT int MRSFunc_DisableRProtect(int chipType, int clkSpeed) { NEED_MODE(MODE_RV); return disable_rp(); }
EXPORT int MRSFunc_DisableRProtect_DAP(int chipType, int clkSpeed) { NEED_MODE(MODE_DAP); return disable_rp(); }
EXPORT int MRSFunc_DisableDbgInterface(int chipType, int clkSpeed) { NEED_MODE(MODE_RV); return OK; }
EXPORT int MRSFunc_GetMemType(int chipType, int clkSpeed) { NEED_MODE(MODE_RV); return get_mem(chipType); }
EXPORT int MRSFunc_GetMemType_DAP(int chipType, int clkSpeed) { NEED_MODE(MODE_DAP); return get_mem(chipType); }
EXPORT int MRSFunc_SetMemType(int chipType, int clkSpeed, int memIndex)
{ NEED_MODE(MODE_RV); return set_mem(chipType, memIndex); }
EXPORT int MRSFunc_SetMemType_DAP(int chipType, int clkSpeed, int memIndex)
{ NEED_MODE(MODE_DAP); return set_mem(chipType, memIndex); }
EXPORT int MRSFunc_ClearCodeFlash(int chipType, int clkSpeed, int clearType)
{ NEED_MODE(MODE_RV); (void)clearType; flash_erase(); return OK; }
EXPORT int MRSFunc_ClearCodeFlash_DAP(int chipType, int clkSpeed, int clearType)
{ NEED_MODE(MODE_DAP); (void)clearType; flash_erase(); return OK; }
EXPORT int MRSFunc_FlashOperation(int chipType, int clkSpeed, int optionType, int addressSel, const char *dataFileName)
{ NEED_MODE(MODE_RV); return flash_operation(optionType, addressSel, dataFileName); }
EXPORT int MRSFunc_FlashOperation_DAP(int chipType, int clkSpeed, int optionType, int addressSel, const char *dataFileName)
{ NEED_MODE(MODE_DAP); return flash_operation(optionType, addressSel, dataFileName); }

/* ---- older McuCompiler_* chip functions: need the link opened beforehand ---- */
#define NEED_RV()  do { if (!rv_open) return ERR_NO_LINK; } while (0)

EXPORT int McuCompiler_CheckReadPro(void) { NEED_RV(); return query_rp(); }
EXPORT int McuCompiler_EnableReadPro(void) { NEED_RV(); return enable_rp(); }
EXPORT int McuCompiler_DisableReadPro(void) { NEED_RV(); return disable_rp(); }
EXPORT int McuCompiler_DisableDebug(void) { NEED_RV(); return OK; }
EXPORT int McuCompiler_Clear(void) { NEED_RV(); flash_erase(); return OK; }
EXPORT int McuCompiler_Reset(void) { NEED_RV(); return OK; }
EXPORT int McuCompiler_Download(int optionType, int chipType, int addressSel, const char *dataFilename)
{ (void)chipType; NEED_RV(); return flash_operation(optionType, addressSel, dataFilename); }
EXPORT int McuCompiler_SetChipType(int chipType, unsigned char *memType, int bEnProtect)
{
    (void)chipType; (void)bEnProtect;
    NEED_RV();
    if (memType) *memType = (unsigned char)mem_index;
    return OK;
}
/* ---- merging hex files into one binary ---- */
EXPORT int Compiler_CombineHex(const char *outBin, const char *hexFiles)
{
    if (load_image(hexFiles, 0) <= 0 || !outBin) return ERR_FILE;
    unsigned long first = 0, last = FLASH_SIZE;
    while (first < FLASH_SIZE && !img_set[first]) first++;
    if (first == FLASH_SIZE) return ERR_FILE;       /* no data in the files */
    while (!img_set[last - 1]) last--;
    FILE *f = fopen(outBin, "wb");
    if (!f) return ERR_FILE;
    for (unsigned long i = first; i < last; i++) fputc(img_set[i] ? img[i] : 0xFF, f);
    return fclose(f) == 0 ? OK : ERR_FILE;
}
